/*
 * Holds the one listener that the Alipay CN activities report to, with null meaning no error; each
 * set replaces the previous listener.
 */
package com.taptap.payment.alipaycn

interface AlipayCNResultInternalCallback {
    fun onResult(result: Throwable?)
}

var alipayCNResultCallback: AlipayCNResultInternalCallback? = null
    private set

fun setAlipayCNResultCallback(callback: AlipayCNResultInternalCallback) {
    alipayCNResultCallback = callback
}
