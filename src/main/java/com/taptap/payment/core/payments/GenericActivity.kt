/*
 * Runs a browser-based provider payment: it opens the provider's URL, waits for the user to come
 * back, checks the return link and reports one outcome through genericResultCallback before
 * finishing. onCreate reads the transaction id, whether an auth code is needed and which query key
 * carries it. onResume opens the browser on the first pass, and onNewIntent swaps in the return
 * intent so a later onResume hands its data to handleReturn. When an auth code is required, the
 * order is authorized on the backend in a coroutine whose job onDestroy cancels.
 */
package com.taptap.payment.core.payments

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import com.taptap.payment.core.exception.GenericErrorConvert
import com.taptap.payment.protocol.INetReq
import com.taptap.payment.protocol.R as PaymentBaseR
import com.taptap.payment.protocol.error.ErrorCode
import com.taptap.payment.protocol.error.PaymentException
import com.taptap.payment.protocol.track.ITapPayTechTrack
import com.taptap.sdk.servicemanager.utils.ServiceManagerComponent
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch

/**
 * Opens the provider's URL in the browser, then handles the return link
 * (GenericPayment.RESULT_URL), which is delivered to this single-task instance.
 */
class GenericActivity : Activity() {
    private var transactionId: String? = null
    private var needAuthCode: Boolean = false
    /**
     * Query parameter holding the auth code; replaced by ARG_GENERIC_AUTH_KEY_STRING when the
     * intent supplies it.
     */
    private var authKey: String = "authCode"

    private val techTrack: ITapPayTechTrack? by ServiceManagerComponent.injectOrNull<ITapPayTechTrack>()
    private val netReq: INetReq by ServiceManagerComponent.inject<INetReq>()
    /**
     * The scope runs on the main thread, where returnResult calls finish; this job lets onDestroy
     * cancel an authorization still running.
     */
    private val job = SupervisorJob()
    private val scope = CoroutineScope(Dispatchers.Main + job)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        transactionId = intent.getStringExtra(GenericPayment.ARG_TRANSACTION_KEY)
        needAuthCode = intent.getBooleanExtra(GenericPayment.ARG_NEED_AUTH_CODE_KEY, false)
        intent.getStringExtra(GenericPayment.ARG_GENERIC_AUTH_KEY_STRING)?.let { authKey = it }
    }

    override fun onNewIntent(intent: Intent?) {
        super.onNewIntent(intent)
        // Replacing the intent is what lets onResume read the return link's data; without it
        // onResume would keep reading the launch intent.
        setIntent(intent)
    }

    override fun onResume() {
        super.onResume()
        // The URL extra is removed once the browser is opened, so the next resume handles the
        // return link (or its absence, when the user came back without paying).
        val url = intent.getStringExtra(GenericPayment.ARG_URL_KEY)
        if (url != null) {
            // Records when the URL was opened; handleReturn records the return time.
            techTrack?.setPaymentDurationOpenUrlTime()
            startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url)).addCategory(Intent.CATEGORY_BROWSABLE))
            intent.removeExtra(GenericPayment.ARG_URL_KEY)
            return
        }
        handleReturn(intent.data)
    }

    private fun handleReturn(data: Uri?) {
        techTrack?.setPaymentDurationReturnUrlTime()
        // No data means the user came back without a return link, which counts as a cancel rather
        // than a failure.
        if (data == null) {
            techTrack?.setPaymentDurationEndType("return_data_is_null", "Intent data is null")
            returnResult(PaymentException(ErrorCode.PAYMENT_CANCEL, "Generic payment canceled"))
            return
        }
        val returnUri = Uri.parse(GenericPayment.RESULT_URL)
        // Scheme, host and path must all match RESULT_URL, while query parameters may differ; any
        // mismatch is a failure, not a cancel.
        if (data.scheme != returnUri.scheme || data.host != returnUri.host || data.path != returnUri.path) {
            techTrack?.setPaymentDurationEndType("return_data_is_un_law_full", data.toString())
            returnResult(
                PaymentException(ErrorCode.PAYMENT_FAILED, getString(PaymentBaseR.string.page_purchase_on_payment_failed))
            )
            return
        }
        // A provider error wins even when an auth code is present, and GenericErrorConvert turns
        // it into the message.
        data.getQueryParameter(GenericPayment.ARG_ERROR_KEY)?.let {
            techTrack?.setPaymentDurationEndType("provider_error", it)
            returnResult(PaymentException(ErrorCode.PAYMENT_FAILED, GenericErrorConvert.explain(this, it)))
            return
        }
        // When no auth code is needed, a matching return link without an error is a success,
        // reported as null.
        if (!needAuthCode) {
            returnResult(null)
            return
        }
        val authCode = data.getQueryParameter(authKey)
        val orderId = transactionId
        // The authorization request needs both, so either one missing is a failure.
        if (authCode == null || orderId == null) {
            techTrack?.setPaymentDurationEndType("return_data_auth_code_is_null", "auth code or transaction is null")
            returnResult(
                PaymentException(ErrorCode.PAYMENT_FAILED, getString(PaymentBaseR.string.page_purchase_on_payment_failed))
            )
            return
        }
        // The authorization decides the outcome: its exception is reported on failure and null on
        // success, so the activity stays open until the request ends.
        scope.launch {
            techTrack?.confirmPurchaseRequestTime()
            val error = netReq.authorOrder(orderId, authCode).exceptionOrNull()
            error?.let { techTrack?.setPaymentDurationEndType("confirm_error", it.message ?: "") }
            returnResult(error)
        }
    }

    /**
     * A null result means success, and any Throwable is the failure; nothing is reported when no
     * callback is installed, but the activity still finishes.
     */
    private fun returnResult(result: Throwable?) {
        genericResultCallback?.onResult(result)
        finish()
    }

    override fun onDestroy() {
        super.onDestroy()
        job.cancel()
    }
}
