package com.taptap.payment.alipay

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.os.PersistableBundle

interface AlipayPlusResultInternalCallback {
    fun onResult(result: Throwable?)
}

var alipayPlusResultCallback: AlipayPlusResultInternalCallback? = null
    private set

fun setAlipayPlusResultCallback(callback: AlipayPlusResultInternalCallback) {
    alipayPlusResultCallback = callback
}

/**
 * Back from the browser (by the return link or by the user): a new instance takes the saved fields
 * and the returned link and, as the URL extra is gone, its onResume leads the same transaction into
 * processAutoDebitAdd or processCheckOut.
 */
fun onForegroundTask(activity: AlipayPlusActivity) {
    val saved = Bundle()
    activity.onSaveInstanceState(saved, PersistableBundle())
    val next = Intent(activity, AlipayPlusActivity::class.java)
        .setData(activity.intent.data)
        .putExtra(AlipayPlusPayment.ARG_TRANSACTION_KEY, saved.getString(AlipayPlusPayment.ARG_TRANSACTION_KEY))
        .putExtra(AlipayPlusPayment.ARG_METHOD_KEY, saved.getString(AlipayPlusPayment.ARG_METHOD_KEY))
        .putExtra(AlipayPlusPayment.ARG_NEED_AUTH_CODE_KEY, saved.getBoolean(AlipayPlusPayment.ARG_NEED_AUTH_CODE_KEY))
    activity.finish()
    activity.startActivity(next)
}

/**
 * The provider cannot tell the checkout's outcome: success hands the transaction on for the pay
 * page to confirm with the backend.
 */
fun runCheckOut(activity: AlipayPlusActivity) {
    report(activity, null)
}

fun reportAutoDebitAddError(activity: AlipayPlusActivity, error: Throwable) {
    report(activity, error)
}

fun reportAutoDebitAddSuccess(activity: AlipayPlusActivity) {
    report(activity, null)
}

private fun report(activity: Activity, result: Throwable?) {
    alipayPlusResultCallback?.onResult(result)
    activity.finish()
}
