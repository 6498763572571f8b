// The example host: there is no Flutter engine or Dart app here, so under Robolectric this attaches the
// plugin as the engine does and plays the Dart side over the channel. It is not a test; the README runs it.
package io.github.evdetec.native_alert_dialog

import android.app.Activity
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import android.widget.Toast
import io.flutter.embedding.engine.plugins.FlutterPlugin
import io.flutter.plugin.common.BinaryMessenger
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import java.io.File
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

/**
 * Stands in for the engine's BinaryMessenger. The plugin registers its channel handler here,
 * call() plays a Dart call into that handler, and whatever the plugin sends toward Dart is only
 * printed and kept in toDart.
 */
class ExampleHost : BinaryMessenger {
    /**
     * Keyed by channel name. Clearing a channel stores null under its key, and call() treats that
     * the same as a channel that was never set.
     */
    val handlers = HashMap<String, MethodChannel.MethodCallHandler?>()
    /**
     * Holds every call the plugin sends toward Dart, in order. Nothing answers them, so tests read
     * them from here.
     */
    val toDart = ArrayList<MethodCall>()
    val plugin = NativeAlertDialogPlugin()
    /**
     * Passing this host as the messenger routes the plugin's MethodChannel through
     * setMessageHandler and send below.
     */
    val binding = FlutterPlugin.FlutterPluginBinding(RuntimeEnvironment.getApplication(), this)
    val activity: Activity

    init {
        // The plugin is attached first, so the Activity is created and resumed with the plugin
        // already on the engine. onAttachedToActivity is never called.
        plugin.onAttachedToEngine(binding)
        activity = Robolectric.buildActivity(Activity::class.java).setup().get()
    }

    override fun setMessageHandler(channel: String, handler: MethodChannel.MethodCallHandler?) {
        handlers[channel] = handler
    }

    override fun send(channel: String, call: MethodCall) {
        println("to Dart: ${call.method} ${call.arguments}")
        toDart += call
    }

    /** Sends a call through the channel by name; what the plugin answers, now or on a later tap, lands in the list. */
    fun call(method: String, arguments: Map<String, Any?> = emptyMap()): List<Any?> {
        val answers = ArrayList<Any?>()
        // With no handler, the call gives a one-element list holding NO_HANDLER instead of
        // throwing, so a script keeps going after the plugin detaches.
        val handler = handlers[CHANNEL] ?: return listOf(NO_HANDLER).also { println("$method -> $NO_HANDLER") }
        handler.onMethodCall(MethodCall(method, arguments), object : MethodChannel.Result {
            override fun success(result: Any?) = answer(result)
            override fun notImplemented() = answer(NOT_IMPLEMENTED)
            fun answer(value: Any?) {
                println("$method -> $value")
                answers += value
            }
        })
        // Runs the main-looper work the handler posted, so answers sent through a post are already
        // in the list when it returns.
        idle()
        return answers
    }

    /** The window on top: the latest dialog while it shows, else the Activity's. */
    fun topWindow(): View = ShadowDialog.getLatestDialog()?.takeIf { it.isShowing }?.window?.decorView
        ?: activity.window.decorView

    fun tap(id: Int) {
        // An id that no view in the top window carries makes findViewById give null, and the click
        // then throws.
        topWindow().findViewById<View>(id).performClick()
        idle()
    }

    /**
     * Runs every task queued on the main Looper that is due now. Without it, posted work waits.
     */
    fun idle() = shadowOf(Looper.getMainLooper()).idle()

    companion object {
        const val CHANNEL = "io.github.evdetec.native_alert_dialog"
        const val NOT_IMPLEMENTED = "not implemented"
        const val NO_HANDLER = "no handler"
    }
}

/** Runs the calls of the file named by -Dcalls, one a line: `METHOD {JSON arguments}` or `tap VIEW_ID_NAME`. */
@RunWith(RobolectricTestRunner::class)
class Example {
    @Test
    fun run() {
        val host = ExampleHost()
        var toast: Toast? = null
        for (line in File(System.getProperty("calls")).readLines().filter { it.isNotBlank() }) {
            println("> $line")
            // Appending "" gives one-word lines a second part: "hideLoading" splits to
            // ("hideLoading", ""). With limit = 2, the JSON after the first space stays whole.
            val (word, rest) = (line.trim().split(" ", limit = 2) + "").take(2)
            if (word == "tap") {
                // getIdentifier gives 0 for a name that is not an id resource.
                host.tap(host.activity.resources.getIdentifier(rest, "id", host.activity.packageName))
            } else {
                @Suppress("UNCHECKED_CAST")
                host.call(word, plain(JSONObject(rest.ifBlank { "{}" })) as Map<String, Any?>)
            }
            ShadowDialog.getLatestDialog()?.takeIf { it.isShowing }?.let { println("on screen: ${texts(host.topWindow())}") }
            // Toasts are compared by identity with the last one printed, so each toast is printed
            // once.
            ShadowToast.getLatestToast()?.takeIf { it !== toast }?.let { toast = it; println("toast: ${texts(it.view)}") }
            // nextStartedActivity removes the intent it returns, so each started Activity is
            // printed once.
            shadowOf(host.activity).nextStartedActivity?.let { println("started: $it ${it.extras}") }
        }
    }

    /**
     * Recursively turns JSON objects into maps and arrays into lists, and JSONObject.NULL into
     * null. For example, {"duration":2001} becomes mapOf("duration" to 2001) with an Int.
     */
    private fun plain(value: Any?): Any? = when (value) {
        is JSONObject -> value.keys().asSequence().associateWith { plain(value.get(it)) }
        is JSONArray -> (0 until value.length()).map { plain(value.get(it)) }
        JSONObject.NULL -> null
        else -> value
    }

    /**
     * Collects texts depth first and skips a view that is not VISIBLE along with all its children.
     * TextView is checked before ViewGroup.
     */
    private fun texts(view: View): List<CharSequence> = when {
        view.visibility != View.VISIBLE -> emptyList()
        view is TextView -> listOf(view.text)
        view is ViewGroup -> (0 until view.childCount).flatMap { texts(view.getChildAt(it)) }
        else -> emptyList()
    }
}
