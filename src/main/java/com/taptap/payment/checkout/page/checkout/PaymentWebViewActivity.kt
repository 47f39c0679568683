/*
 * Shows one web page in a full-screen activity with a close button, taking both the title and the
 * URL from the launching intent's extras under the companion keys. onCreate binds the lazily found
 * views, loads the URL only when one was passed and then configures the WebView, and back presses
 * step through the page history first.
 */
package com.taptap.payment.checkout.page.checkout

import android.app.Activity
import android.content.pm.ActivityInfo
import android.graphics.Color
import android.os.Bundle
import android.text.TextUtils
import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.Window
import android.webkit.WebView
import android.widget.ImageView
import android.widget.TextView
import com.taptap.payment.checkout.R

class PaymentWebViewActivity : Activity() {
    companion object {
        const val INTENT_PARAMS_TITLE = "intent_params_title"
        const val INTENT_PARAMS_URL = "intent_params_url"
    }

    private val closeView by lazy { findViewById<ImageView>(R.id.close) }
    private val titleView by lazy { findViewById<TextView>(R.id.title) }
    private val webView by lazy { findViewById<WebView>(R.id.web_view) }
    private val intentTitle by lazy(mode = LazyThreadSafetyMode.NONE) {
        intent.getStringExtra(
            INTENT_PARAMS_TITLE
        )
    }
    private val url by lazy(mode = LazyThreadSafetyMode.NONE) {
        intent.getStringExtra(
            INTENT_PARAMS_URL
        )
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        // Window features must be requested before any content is set, so this call comes ahead of
        // setContentView.
        requestWindowFeature(Window.FEATURE_NO_TITLE)
        super.onCreate(savedInstanceState)
        setContentView(LayoutInflater.from(this).inflate(R.layout.tc_activity_payment_webview, null))
        closeView.setOnClickListener { finish() }
        titleView.text = intentTitle
        // A missing or empty URL extra leaves the WebView blank; the elvis fallback only satisfies
        // the nullable type, because the check above already rules out null.
        if (!TextUtils.isEmpty(url)) {
            webView.loadUrl(url ?: "")
        }
        requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED
        // A transparent background lets the layout behind the page show through.
        webView.setBackgroundColor(Color.TRANSPARENT)
        webView.settings.useWideViewPort = true
        webView.settings.loadWithOverviewMode = true
        webView.settings.javaScriptEnabled = true
    }

    override fun onDestroy() {
        super.onDestroy()
        webView.destroy()
    }

    override fun onKeyDown(keyCode: Int, event: KeyEvent?): Boolean {
        // The back key first moves back through the pages visited inside the WebView, and falls
        // through to the default handling only when there is no history left.
        if (keyCode == KeyEvent.KEYCODE_BACK && webView.canGoBack()) {
            webView.goBack()
            return true
        }
        return super.onKeyDown(keyCode, event)
    }
}
