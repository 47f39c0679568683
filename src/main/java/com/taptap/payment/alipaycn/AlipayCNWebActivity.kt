package com.taptap.payment.alipaycn

import android.annotation.SuppressLint
import android.app.Activity
import android.os.Bundle
import android.webkit.WebChromeClient
import android.webkit.WebView
import android.webkit.WebViewClient

class AlipayCNWebActivity : Activity() {

    @SuppressLint("SetJavaScriptEnabled")
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val webView = WebView(this)
        webView.settings.javaScriptEnabled = true
        webView.settings.domStorageEnabled = true
        webView.webViewClient = WebViewClient()
        // The page closing itself ends the payment like the user leaving does.
        webView.webChromeClient = object : WebChromeClient() {
            override fun onCloseWindow(window: WebView?) {
                finish()
            }
        }
        setContentView(webView)
        webView.loadUrl(intent.getStringExtra("alipayurl").orEmpty())
    }

    override fun onDestroy() {
        super.onDestroy()
        // The page cannot tell whether the order was paid: the pay page confirms with the backend.
        if (isFinishing) alipayCNResultCallback?.onResult(null)
    }
}
