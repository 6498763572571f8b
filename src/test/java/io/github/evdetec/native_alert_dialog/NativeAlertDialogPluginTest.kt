/*
 * Robolectric tests that drive the plugin only through ExampleHost, calling channel methods by
 * name and then checking the top window, the latest dialog or toast, started intents and the
 * answers. JUnit builds a new instance for each test, so each test gets a fresh host, Activity and
 * plugin. An answer that comes on a later tap lands in the list call() returned, so a test keeps
 * that list, taps, then asserts on it.
 */
package io.github.evdetec.native_alert_dialog

import android.os.Build
import android.text.Spanned
import android.text.style.ClickableSpan
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast
import io.github.evdetec.native_alert_dialog.ExampleHost.Companion.CHANNEL
import io.github.evdetec.native_alert_dialog.ExampleHost.Companion.NOT_IMPLEMENTED
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class NativeAlertDialogPluginTest {
    private val host = ExampleHost()

    private fun text(id: Int) = host.topWindow().findViewById<TextView>(id)

    /**
     * Always sends title "Title". A later pair keyed title would replace it, since mapOf keeps the
     * last value for a key.
     */
    private fun dialog(vararg arguments: Pair<String, Any?>): List<Any?> =
        host.call("showDialog", mapOf("title" to "Title", *arguments))

    @Test
    fun attachAnswersOnTheChannelAndDetachClearsIt() {
        assertEquals(listOf("Android ${Build.VERSION.RELEASE}"), host.call("getPlatformVersion"))
        // An unknown method answers through notImplemented, which the host records as
        // NOT_IMPLEMENTED.
        assertEquals(listOf(NOT_IMPLEMENTED), host.call("noSuchMethod"))

        host.call("showLoading")
        val loading = ShadowDialog.getLatestDialog()
        host.plugin.onDetachedFromActivity()
        host.call("hideLoading")
        assertTrue("detaching from the activity drops the reference, it does not dismiss", loading.isShowing)

        host.plugin.onDetachedFromEngine(host.binding)
        assertNull(host.handlers[CHANNEL])
    }

    @Test
    fun dialogShowsItsTextsAndAnswersWithTheButtonTappedElseFalse() {
        val answers = dialog("desText" to "Sure?", "cancelText" to "No", "confirmText" to "Yes")
        assertEquals("Title", text(R.id.tv_title).text.toString())
        assertEquals("Sure?", text(R.id.tv_des_text).text.toString())
        // showDialog answers nothing while the dialog is showing. The answer comes only when a
        // button is tapped or the dialog is cancelled.
        assertEquals(listOf<Any?>(), answers)
        host.tap(R.id.tv_confirm)
        assertEquals(listOf<Any?>(true), answers)
        assertFalse(ShadowDialog.getLatestDialog().isShowing)

        val cancelled = dialog("cancelText" to "No")
        // With neither desText nor desSpans, the description view is hidden.
        assertEquals(View.GONE, text(R.id.tv_des_text).visibility)
        host.tap(R.id.tv_cancel)
        assertEquals(listOf<Any?>(false), cancelled)

        val dismissed = dialog("isDismissOnTouchOutside" to true)
        // cancel() stands in for back or an outside touch. Dialog posts its cancel message, so
        // idle() must run before the answer appears.
        ShadowDialog.getLatestDialog().cancel()
        host.idle()
        assertEquals("back or a touch outside answers false", listOf<Any?>(false), dismissed)

        host.activity.finish()
        assertEquals("with no live activity the call still answers", listOf<Any?>(false), dialog())
    }

    @Test
    fun withoutCancelTextConfirmAloneTakesSixtyPercentOfTheRow() {
        dialog()
        val window = host.topWindow()
        assertEquals(View.GONE, window.findViewById<View>(R.id.tv_cancel).visibility)
        assertEquals(View.GONE, window.findViewById<View>(R.id.v_divider).visibility)
        // For example, a row 1000 px wide gives a confirm button of (1000 * 0.6).toInt() = 600 px.
        // The row must already be laid out, hence row > 0.
        val row = window.findViewById<LinearLayout>(R.id.ll_buttons).width
        assertTrue(row > 0)
        assertEquals((row * 0.6).toInt(), text(R.id.tv_confirm).width)
        // With no confirmText, the button shows the plugin's default label.
        assertEquals("确定", text(R.id.tv_confirm).text.toString())
    }

    @Test
    fun desTextAlignMapsToGravityAndDesTextWinsOverSpans() {
        val spans = listOf(mapOf("text" to "span"))
        // left and justify both map to start, end maps to end, and a null align maps to CENTER.
        // Each row passes align as the assertion message.
        for ((align, gravity) in listOf(
            "left" to (Gravity.START or Gravity.CENTER_VERTICAL),
            "justify" to (Gravity.START or Gravity.CENTER_VERTICAL),
            "end" to (Gravity.END or Gravity.CENTER_VERTICAL),
            null to Gravity.CENTER,
        )) {
            dialog("desText" to "plain", "desSpans" to spans, "desTextAlign" to align)
            assertEquals(align, gravity, text(R.id.tv_des_text).gravity)
            assertEquals("plain", text(R.id.tv_des_text).text.toString())
        }
    }

    @Test
    fun tappingAKeyedClickableSpanTellsDartAndKeepsTheDialog() {
        // Spans are joined in order. "Read " is five characters, so the keyed span starts at 5.
        // The last span is clickable but has no clickKey, so it gets no ClickableSpan.
        dialog("desSpans" to listOf(
            mapOf("text" to "Read "),
            mapOf("text" to "terms", "clickable" to true, "clickKey" to "terms"),
            mapOf("text" to " and ", "clickable" to true),
        ))
        val des = text(R.id.tv_des_text)
        assertEquals("Read terms and ", des.text.toString())
        val clickable = (des.text as Spanned).getSpans(0, des.text.length, ClickableSpan::class.java)
        assertEquals("a clickable span with no key takes no taps", 1, clickable.size)
        assertEquals(5, (des.text as Spanned).getSpanStart(clickable[0]))
        // The click makes the plugin invoke onDesSpanTap toward Dart with the span's key, and
        // host.toDart records it. No answer list is involved.
        clickable[0].onClick(des)
        assertEquals(listOf("onDesSpanTap" to mapOf("key" to "terms")), host.toDart.map { it.method to it.arguments })
        assertTrue(ShadowDialog.getLatestDialog().isShowing)
    }

    @Test
    fun toastShowsTheMessageLongOnlyPastTwoSeconds() {
        // 2001 ms gives LENGTH_LONG and 2000 ms gives LENGTH_SHORT, so only a duration above 2000
        // is long.
        host.call("showToast", mapOf("message" to "Saved", "duration" to 2001))
        val toast = ShadowToast.getLatestToast()
        assertEquals("Saved", toast.view!!.findViewById<TextView>(R.id.tv_toast_message).text.toString())
        assertEquals(Toast.LENGTH_LONG, toast.duration)
        host.call("showToast", mapOf("message" to "Saved", "duration" to 2000))
        assertEquals(Toast.LENGTH_SHORT, ShadowToast.getLatestToast().duration)
    }

    @Test
    fun openUrlStartsWebViewActivityThatLoadsTheUrlUnderTheTitle() {
        host.call("openUrl", mapOf("url" to "https://example.com/", "title" to "Example"))
        // openUrl starts an intent from the host Activity, and nextStartedActivity pops it from
        // Robolectric's record.
        val intent = shadowOf(host.activity).nextStartedActivity
        assertEquals(WebViewActivity::class.java.name, intent.component!!.className)
        // Building WebViewActivity from that same intent checks that the url and title extras
        // arrive where the Activity reads them.
        val page = Robolectric.buildActivity(WebViewActivity::class.java, intent).setup().get()
        assertEquals("Example", page.title.toString())
        // setContentView makes the WebView the first child of the content frame.
        val webView = page.findViewById<ViewGroup>(android.R.id.content).getChildAt(0) as WebView
        assertEquals("https://example.com/", shadowOf(webView).lastLoadedUrl)
        assertTrue(webView.settings.javaScriptEnabled)
    }

    @Test
    fun oneLoadingDialogAtATime() {
        host.call("showLoading", mapOf("message" to "Loading"))
        val first = ShadowDialog.getLatestDialog()
        assertEquals("Loading", text(R.id.tv_loading_message).text.toString())
        // A second showLoading dismisses the first, and an empty message hides the message view.
        host.call("showLoading", mapOf("message" to ""))
        assertFalse(first.isShowing)
        assertEquals(View.GONE, text(R.id.tv_loading_message).visibility)
        host.call("hideLoading")
        assertFalse(ShadowDialog.getLatestDialog().isShowing)
    }
}
