package com.taptap.payment.wechat

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.os.Bundle

/**
 * Opens the H5 pay page in the browser; the page's return link (createResultUrl) or the user
 * coming back brings this activity back, and the pay page then confirms with the backend.
 */
class WechatH5PayActivity : Activity() {
    private var opened = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        opened = savedInstanceState?.getBoolean("opened") ?: false
    }

    override fun onNewIntent(intent: Intent?) {
        super.onNewIntent(intent)
        setIntent(intent)
    }

    override fun onResume() {
        super.onResume()
        if (!opened) {
            opened = true
            val url = Uri.parse(intent.getStringExtra(WechatPayment.ARG_PAY_URL_KEY))
            startActivity(Intent(Intent.ACTION_VIEW, url).addCategory(Intent.CATEGORY_BROWSABLE))
            return
        }
        wechatResultCallback?.onResult(null)
        finish()
    }

    override fun onSaveInstanceState(outState: Bundle) {
        outState.putBoolean("opened", opened)
        super.onSaveInstanceState(outState)
    }
}
