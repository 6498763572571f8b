/*
 * Bridges a Flutter method channel to native Android UI: an alert dialog with one or two buttons,
 * a custom toast, a web page screen and a loading dialog. onAttachedToEngine creates the channel
 * and registers ActivityTracker for activity lifecycle callbacks, and every UI helper takes its
 * host activity from ActivityTracker. onMethodCall reads each call's arguments, then posts the UI
 * work to the main looper. The alert dialog answers its result later with true or false, while
 * toast, URL and loading calls answer null once their work has run. Only one loading dialog is
 * kept, in loadingDialog; each showLoading replaces it, and hideLoading clears it.
 */
package io.github.evdetec.native_alert_dialog

import android.app.Activity
import android.app.AlertDialog
import android.app.Application
import android.content.Context
import android.content.Intent
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.text.SpannableStringBuilder
import android.text.Spanned
import android.text.TextPaint
import android.text.method.LinkMovementMethod
import android.text.style.ClickableSpan
import android.text.style.ForegroundColorSpan
import android.util.DisplayMetrics
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast

import io.flutter.embedding.engine.plugins.FlutterPlugin
import io.flutter.embedding.engine.plugins.activity.ActivityAware
import io.flutter.embedding.engine.plugins.activity.ActivityPluginBinding
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import io.flutter.plugin.common.MethodChannel.MethodCallHandler

import java.lang.ref.WeakReference

import lifecycle.ActivityTracker

class NativeAlertDialogPlugin : FlutterPlugin, MethodCallHandler, ActivityAware {
    private lateinit var channel: MethodChannel
    private lateinit var context: Context
    /**
     * Handler bound to the main looper, so every view and dialog is built on the UI thread
     * whatever thread the channel call arrives on.
     */
    private val mainHandler = Handler(Looper.getMainLooper())
    private var loadingDialog: AlertDialog? = null
    /**
     * Weak reference to the activity that hosts the loading dialog, so this field does not by
     * itself keep that activity reachable.
     */
    private var loadingActivityRef: WeakReference<Activity>? = null

    /**
     * Only drops the references and never dismisses a showing dialog, unlike hideLoading.
     */
    private fun cleanupLoadingDialog() {
        loadingDialog = null
        loadingActivityRef = null
    }

    /**
     * With no dialog, or one already hidden, only the fields are cleared; if dismiss throws, the
     * error is printed and the finally block still clears both fields.
     */
    private fun hideLoading() {
        try {
            val d = loadingDialog
            if (d?.isShowing == true) {
                d.dismiss()
            }
        } catch (e: Exception) {
            e.printStackTrace()
        } finally {
            loadingDialog = null
            loadingActivityRef = null
        }
    }

    override fun onAttachedToEngine(flutterPluginBinding: FlutterPlugin.FlutterPluginBinding) {
        channel =
            MethodChannel(flutterPluginBinding.binaryMessenger, "io.github.evdetec.native_alert_dialog")
        channel.setMethodCallHandler(this)
        // The cast assumes the application context is an Application; ActivityTracker needs this
        // registration before currentActivity can follow activity changes.
        context = flutterPluginBinding.applicationContext

        (context.applicationContext as Application).registerActivityLifecycleCallbacks(ActivityTracker)
    }

    /**
     * Clears the references without dismissing, so a dialog still on screen is no longer reachable
     * through hideLoading.
     */
    override fun onDetachedFromActivity() {
        cleanupLoadingDialog()
    }
    override fun onAttachedToActivity(binding: ActivityPluginBinding) {
         // ignore
    }
    override fun onDetachedFromActivityForConfigChanges() {
        // ignore
    }
    override fun onReattachedToActivityForConfigChanges(binding: ActivityPluginBinding) {
        // ignore
    }

    /**
     * Arguments are read before posting, so each posted lambda captures plain values instead of
     * the MethodCall.
     */
    override fun onMethodCall(call: MethodCall, result: MethodChannel.Result) {
        when (call.method) {
            "getPlatformVersion" -> result.success("Android ${Build.VERSION.RELEASE}")
            "showDialog" -> {
                val title = call.argument<String>("title") ?: ""
                val cancelText = call.argument<String?>("cancelText")
                // A missing confirmText falls back to a fixed default label, and a missing title
                // becomes an empty string.
                val confirmText = call.argument<String>("confirmText") ?: "确定"
                val desText = call.argument<String?>("desText")
                val desSpans = call.argument<List<Map<String, Any?>>?>("desSpans")
                val desTextAlign = call.argument<String?>("desTextAlign")
                // Defaults to false, so without the flag the dialog closes only through its
                // buttons.
                val isDismissOnTouchOutside = call.argument<Boolean?>("isDismissOnTouchOutside") ?: false

                // The result is handed over unanswered; a button or a cancel answers it later,
                // after the user acts.
                mainHandler.post {
                    showNativeDialog(title, desText, desSpans, cancelText, confirmText, desTextAlign, isDismissOnTouchOutside, result)
                }
            }
            "showToast" -> {
                val message = call.argument<String>("message") ?: ""
                // Milliseconds, 2000 by default; showToast turns this into Android's short or long
                // length.
                val duration = call.argument<Int>("duration") ?: 2000
                mainHandler.post {
                    showToast(message, duration)
                    result.success(null)
                }
            }
            "openUrl" -> {
                val url = call.argument<String>("url") ?: ""
                val title = call.argument<String?>("title")
                mainHandler.post {
                    openUrl(url, title)
                    result.success(null)
                }
            }
            "showLoading" -> {
                val message = call.argument<String?>("message")
                val dismissOnTouchOutside = call.argument<Boolean?>("dismissOnTouchOutside") ?: false
                mainHandler.post {
                    showLoading(message, dismissOnTouchOutside)
                    result.success(null)
                }
            }
            "hideLoading" -> {
                mainHandler.post {
                    hideLoading()
                    result.success(null)
                }
            }
            else -> result.notImplemented()
        }
    }

    /**
     * The same ActivityTracker object must be passed here for the unregister to match the
     * registration.
     */
    override fun onDetachedFromEngine(binding: FlutterPlugin.FlutterPluginBinding) {
        channel.setMethodCallHandler(null)
        (context.applicationContext as Application).unregisterActivityLifecycleCallbacks(ActivityTracker)
        cleanupLoadingDialog()
    }

    private fun showNativeDialog(
        title: String,
        desText: String?,
        desSpans: List<Map<String, Any?>>?,
        cancelText: String?,
        confirmText: String,
        desTextAlign: String?,
        isDismissOnTouchOutside: Boolean,
        result: MethodChannel.Result
    ) {
        // An Activity context is needed to show a dialog, so the dialog is skipped, and the call
        // answers false, when there is no current or live activity.
        val activity = ActivityTracker.currentActivity() ?: return result.success(false)
        // A finishing activity also answers false, as a dialog shown on it would be torn down with
        // it.
        if (activity.isFinishing) return result.success(false)

        val inflater = LayoutInflater.from(activity)
        val dialogView = inflater.inflate(R.layout.dialog_native_alert, null)

        val displayMetrics = DisplayMetrics()
        activity.windowManager?.defaultDisplay?.getMetrics(displayMetrics)
        val screenWidthPx = displayMetrics.widthPixels.toFloat()
        // Ratio of the screen width to a 375-unit reference; on a 1080px-wide screen it is 2.88.
        val scaleFactor = screenWidthPx / 375f

        // 设置 desText 点击事件和对齐方式
        val desTextView = dialogView.findViewById<TextView>(R.id.tv_des_text)
        // Plain desText wins over desSpans, so when both are given only desText is shown.
        if (!desText.isNullOrEmpty()) {
            // 纯文本回退
            desTextView.visibility = View.VISIBLE
            desTextView.text = desText
            desTextView.setTextColor(0xFF999999.toInt())
        } else if (!desSpans.isNullOrEmpty()) {
            desTextView.visibility = View.VISIBLE
            val ssb = SpannableStringBuilder()
            for (span in desSpans) {
                // A missing or non-string text appends nothing, giving that piece an empty range.
                val text = span["text"] as? String ?: ""
                val clickable = span["clickable"] as? Boolean ?: false
                val clickKey = span["clickKey"] as? String

                // start and end bracket only this piece; for pieces "Read " and "terms" the ranges
                // are 0..5 and 5..10.
                val start = ssb.length
                ssb.append(text)
                val end = ssb.length

                val color = if (clickable) 0xFF1A1A1A.toInt() else 0xFF999999.toInt()
                ssb.setSpan(ForegroundColorSpan(color), start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)

                // A clickable piece with no clickKey gets the dark color but cannot be tapped.
                if (clickable && clickKey != null) {
                    ssb.setSpan(object : ClickableSpan() {
                        override fun onClick(widget: View) {
                            // Sends the key back to Dart over the same channel, without dismissing
                            // the dialog or answering its result.
                            channel.invokeMethod("onDesSpanTap", mapOf("key" to clickKey))
                        }
                        override fun updateDrawState(ds: TextPaint) {
                            super.updateDrawState(ds)
                            // Replaces the default link style, underline and link color, so the
                            // piece keeps the color chosen above.
                            ds.isUnderlineText = false
                            ds.color = color
                        }
                    }, start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
                }
            }
            desTextView.text = ssb

            // LinkMovementMethod routes touches to the ClickableSpans, and a highlight color of 0
            // hides the tap highlight.
            desTextView.movementMethod = LinkMovementMethod.getInstance()
            desTextView.highlightColor = 0
        } else {
            desTextView.visibility = View.GONE
        }
        if (desTextView.visibility == View.VISIBLE) {
            // "justify" is treated like start alignment, and null or any unknown value centers the
            // text.
            desTextView.gravity = when (desTextAlign) {
                "left", "start", "justify" -> Gravity.START or Gravity.CENTER_VERTICAL
                "right", "end" -> Gravity.END or Gravity.CENTER_VERTICAL
                else -> Gravity.CENTER
            }
        }

        // 设置标题
        val titleTextView = dialogView.findViewById<TextView>(R.id.tv_title)
        titleTextView.text = title
        titleTextView.textSize = 17f

        // 创建对话框
        val builder = AlertDialog.Builder(activity, R.style.NativeDialogTheme)
        builder.setView(dialogView)
        // This flag controls both touch outside and the back key; either cancel answers false.
        builder.setCancelable(isDismissOnTouchOutside)
        // Fires on the back key or an outside touch; dismiss() from a button does not call the
        // cancel listener, so each path answers the result once.
        builder.setOnCancelListener { result.success(false) }

        // One-element holder that lets the button listeners, made before the dialog exists, reach
        // it once slot 0 is filled after create.
        val dialogRef = arrayOfNulls<AlertDialog>(1)

        // 设置取消按钮
        val tvCancel = dialogView.findViewById<TextView>(R.id.tv_cancel)
        if (cancelText != null) {
            tvCancel.text = cancelText
            tvCancel.textSize = 16f
            tvCancel.setOnClickListener {
                dialogRef[0]?.dismiss()
                result.success(false)
            }
        }
        // With no cancelText, the cancel button and its divider are both hidden, leaving the
        // confirm button alone.
        val cancelVisible = if (cancelText == null) View.GONE else View.VISIBLE
        tvCancel.visibility = cancelVisible
        // 同步隐藏/显示竖线
        dialogView.findViewById<View>(R.id.v_divider).visibility = cancelVisible

        // 设置确定按钮
        val tvConfirm = dialogView.findViewById<TextView>(R.id.tv_confirm)
        tvConfirm.text = confirmText
        tvConfirm.textSize = 16f
        tvConfirm.setOnClickListener {
            dialogRef[0]?.dismiss()
            result.success(true)
        }

        // 单按钮时延迟调整宽度：等按钮区域测量完成后，将确定按钮宽度设为其 60%
        if (cancelText == null) {
            val llButtons = dialogView.findViewById<LinearLayout>(R.id.ll_buttons)
            // Posted to the view's queue so it runs after layout, when the row width is known; a
            // 300px row gives a 180px button, and weight 0 keeps weight from overriding that
            // width.
            llButtons.post {
                val w = llButtons.width
                val currentLp = tvConfirm.layoutParams as LinearLayout.LayoutParams
                currentLp.width = (w * 0.6).toInt()
                currentLp.weight = 0f
                tvConfirm.layoutParams = currentLp
            }
        }

        val dialog = builder.create()
        dialogRef[0] = dialog
        dialog.show()

        dialog.window?.let {
            val params = it.attributes
            // Leaves 36 reference units on each side; on a 1080px screen that is 1080 - 72 × 2.88
            // = 872.64, so the window is 872px wide.
            val dialogWidth = screenWidthPx - (36 * 2) * scaleFactor
            params.width = dialogWidth.toInt()
            it.attributes = params
            // Transparent background and zero padding let the inflated layout alone form the
            // visible dialog.
            it.setBackgroundDrawableResource(android.R.color.transparent)
            it.decorView.setPadding(0, 0, 0, 0)
        }
    }

    private fun showToast(message: String, duration: Int) {
        val activity = ActivityTracker.currentActivity()
        // Falls back to the application context when no activity is tracked, so the toast can
        // still be built.
        val displayContext: Context = activity ?: context

        val toast = Toast(displayContext)
        val inflater = LayoutInflater.from(displayContext)
        val toastView = inflater.inflate(R.layout.toast_custom, null)

        val scale = displayContext.resources.displayMetrics.widthPixels / 375f
        // The vertical offset from the bottom. On a 1080px-wide screen it is about 230px.
        val yOffset = 80f * scale

        toastView.findViewById<TextView>(R.id.tv_toast_message).text = message
        toast.setGravity(Gravity.BOTTOM or Gravity.CENTER, 0, yOffset.toInt())
        // Only two lengths exist: 2000 or less is short and anything above is long, so 3000 gives
        // the long length.
        toast.duration = if (duration > 2000) Toast.LENGTH_LONG else Toast.LENGTH_SHORT
        toast.view = toastView
        toast.show()
    }

    private fun openUrl(url: String, title: String?) {
        // With no activity nothing opens and no error reaches Dart, since the caller still answers
        // null.
        val activity = ActivityTracker.currentActivity() ?: return
        try {
            val intent = Intent(activity, WebViewActivity::class.java)
            intent.putExtra("url", url)
            intent.putExtra("title", title)
            activity.startActivity(intent)
        } catch (e: Exception) {
            e.printStackTrace()
            // This already runs on the main thread, where runOnUiThread runs the toast at once.
            activity.runOnUiThread {
                Toast.makeText(activity, "打开网页失败", Toast.LENGTH_SHORT).show()
            }
        }
    }

    private fun showLoading(message: String?, cancelable: Boolean) {
        val activity = ActivityTracker.currentActivity() ?: return
        // Unlike showNativeDialog, a destroyed activity is also refused here.
        if (activity.isFinishing || activity.isDestroyed) return
        try {
            // An earlier loading dialog is dismissed first, so at most one is on screen.
            loadingDialog?.let {
                if (it.isShowing) it.dismiss()
            }
            loadingDialog = null

            val builder = AlertDialog.Builder(activity, R.style.NativeDialogTheme)
            val loadingView = LayoutInflater.from(activity).inflate(R.layout.dialog_loading, null)
            val messageView = loadingView.findViewById<TextView>(R.id.tv_loading_message)

            if (!message.isNullOrEmpty()) {
                messageView.text = message
                // 120 dp in pixels, which is 360px at density 3; the same width is given to the
                // window below.
                val maxPx = (120 * activity.resources.displayMetrics.density).toInt()
                messageView.maxWidth = maxPx
                messageView.visibility = View.VISIBLE
            } else {
                messageView.visibility = View.GONE
            }

            builder.setView(loadingView)
            // cancelable covers the back key and outside touches; no cancel listener is set, so
            // loadingDialog keeps its value after a cancel until the next show or hide.
            builder.setCancelable(cancelable)

            loadingDialog = builder.create()
            loadingActivityRef = WeakReference(activity)
            loadingDialog?.show()
            loadingDialog?.window?.decorView?.setPadding(0, 0, 0, 0)
            loadingDialog?.window?.setBackgroundDrawableResource(android.R.color.transparent)

            val dialogWidth = (120 * activity.resources.displayMetrics.density).toInt()
            // Set after show, when the window exists, so the fixed width and wrap-content height
            // take effect.
            loadingDialog?.window?.setLayout(dialogWidth, ViewGroup.LayoutParams.WRAP_CONTENT)
        } catch (e: Exception) {
            e.printStackTrace()
            // On failure the fields are cleared, so a half-built dialog is not kept.
            cleanupLoadingDialog()
        }
    }
}
