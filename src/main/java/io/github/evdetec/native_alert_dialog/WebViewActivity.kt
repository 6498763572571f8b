/*
 * Opens the page that openUrl asks for in a WebView that fills the Activity and runs JavaScript.
 */
package io.github.evdetec.native_alert_dialog

import android.app.Activity
import android.os.Bundle
import android.webkit.WebView
import android.webkit.WebViewClient

// Shows the page of the "url" extra under the "title" extra, for openUrl.
class WebViewActivity : Activity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        title = intent.getStringExtra("title")
        val webView = WebView(this)
        // A WebViewClient keeps link navigation inside this WebView instead of a browser.
        webView.webViewClient = WebViewClient()
        webView.settings.javaScriptEnabled = true
        setContentView(webView)
        // A missing url extra loads the empty string instead of passing null.
        webView.loadUrl(intent.getStringExtra("url") ?: "")
    }
}
