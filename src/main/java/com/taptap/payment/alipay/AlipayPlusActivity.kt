/*
 * Runs one Alipay+ payment step inside an activity, started on the first onResume. If the intent
 * carries a url extra, the URL is opened in a browser. Otherwise the step needs a transaction id.
 * With needAuthCode set, it checks the returned intent data against
 * AlipayPlusPayment.createResultUrl(), reads authCode, and calls INetReq.authorOrder on IO,
 * reporting back on Main; without needAuthCode it runs runCheckOut. transactionId, method and
 * needAuthCode come from extras in onCreate and survive recreation through the saved-state bundle,
 * while early failures go through returnResult, which notifies alipayPlusResultCallback and
 * finishes.
 */
package com.taptap.payment.alipay

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import com.taptap.payment.protocol.INetReq
import com.taptap.payment.protocol.R as PaymentBaseR
import com.taptap.payment.protocol.error.ErrorCode
import com.taptap.payment.protocol.error.PaymentException
import com.taptap.payment.protocol.track.ITapPayTechTrack
import com.taptap.sdk.base.utils.lifecycle.TapActivityLifecycleCallbacks
import com.taptap.sdk.base.utils.lifecycle.TapActivityLifecycleTracker
import com.taptap.sdk.kit.internal.utils.localize.TapLocalizeUtil
import com.taptap.sdk.servicemanager.utils.ServiceManagerComponent
import java.util.concurrent.atomic.AtomicBoolean
import kotlinx.coroutines.CompletableJob
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class AlipayPlusActivity : Activity() {
    private var transactionId: String? = null
    private var method: String? = null
    private var needAuthCode: Boolean = false

    private val techTrack: ITapPayTechTrack? by ServiceManagerComponent.injectOrNull<ITapPayTechTrack>()
    private val netReq: INetReq? by ServiceManagerComponent.injectOrNull<INetReq>()
    /**
     * SupervisorJob keeps one failing child coroutine from cancelling the others; the scope
     * defaults to Main, and onDestroy cancels the job.
     */
    private val job: CompletableJob = SupervisorJob()
    private val scope = CoroutineScope(Dispatchers.Main + job)
    /**
     * Not saved in the bundle, so a recreated instance starts at false and runs processPayment
     * again.
     */
    private var paymentStarted = false
    /**
     * Set to true by onForeground and to false by onBackground.
     */
    private val shouldExecuteForeground = AtomicBoolean(true)

    // Tracks app foreground/background switches
    private val lifecycleCallbacks = object : TapActivityLifecycleCallbacks {
        override fun onForeground(context: Context) {
            super.onForeground(context)
            shouldExecuteForeground.set(true)
            // Each foreground switch launches onForegroundTask on the Main scope, which stops once
            // onDestroy cancels the job.
            scope.launch {
                onForegroundTask(this@AlipayPlusActivity)
            }
        }

        override fun onBackground(context: Context) {
            super.onBackground(context)
            shouldExecuteForeground.set(false)
        }

    }

    public override fun attachBaseContext(newBase: Context) {
        super.attachBaseContext(TapLocalizeUtil.wrapperContext(newBase))
    }

    override fun onNewIntent(intent: Intent?) {
        super.onNewIntent(intent)
        // Replacing the stored intent makes later reads of intent.extras and intent.data see the
        // newest delivery, such as the redirect back from the payment page.
        setIntent(intent)
    }

    override fun onRestoreInstanceState(savedInstanceState: Bundle) {
        super.onRestoreInstanceState(savedInstanceState)
        // onRestoreInstanceState runs after onCreate, so these restored values overwrite any set
        // from the extras.
        transactionId = savedInstanceState.getString("transaction")
        method = savedInstanceState.getString("method")
        needAuthCode = savedInstanceState.getBoolean("needAuthCode", false)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        TapActivityLifecycleTracker.registerActivityLifecycleCallbacks(lifecycleCallbacks)
        // Each field changes only when its extra exists; with no extras at all the defaults stay,
        // which makes transactionId null.
        intent.extras?.getString("transaction")?.let {
            transactionId = it
        }
        intent.extras?.getString("method")?.let {
            method = it
        }
        intent.extras?.getBoolean("needAuthCode", false)?.let {
            needAuthCode = it
        }
    }

    override fun onResume() {
        super.onResume()
        // Payment is started only once per activity instance
        if (paymentStarted) return
        processPayment()
        paymentStarted = true
    }

    private fun processPayment() {
        // The url branch returns before the transactionId check, so a browser-only launch needs no
        // transaction.
        intent.extras?.getString("url")?.let {
            techTrack?.setPaymentDurationOpenUrlTime()
            val uri = Uri.parse(it)
            val intent = Intent(Intent.ACTION_VIEW, uri)
            intent.addCategory(Intent.CATEGORY_BROWSABLE)
            startActivity(intent)
            // Removing the extra keeps a later processPayment call from reopening the same URL.
            this.intent.removeExtra("url")
            return
        }
        if (transactionId == null) {
            techTrack?.setPaymentDurationEndType(
                "payment_activity_intent_data_null",
                "transactionId is null"
            )
            returnResult(
                PaymentException(
                    ErrorCode.PAYMENT_FAILED,
                    this.getString(PaymentBaseR.string.page_purchase_on_payment_failed)
                )
            )
            return
        }
        if (needAuthCode) {
            processAutoDebitAdd()
        } else {
            processCheckOut()
        }
        // Recorded right after the flows start, not when they finish, since both run in
        // coroutines.
        techTrack?.setPaymentDurationReturnUrlTime()
    }

    private fun processAutoDebitAdd() {
        val returnUri = Uri.parse(AlipayPlusPayment.createResultUrl())
        val intentData = intent.data
        if (intent.data == null) {
            techTrack?.setPaymentDurationEndType("return_data_is_null", "Intent data is null")
            returnResult(PaymentException(ErrorCode.PAYMENT_FAILED, "Intent data is null"))
            return
        }
        // Scheme, host and path must all equal those of the result URL, while the query is not
        // compared. For example, a return URI with the same scheme, host and path plus ?authCode=x
        // passes, but a different host fails.
        if (intentData == null || intentData.scheme != returnUri.scheme ||
            intentData.host != returnUri.host || intentData.path != returnUri.path
        ) {
            techTrack?.setPaymentDurationEndType(
                "return_data_is_un_law_full",
                "return_data_is_un_law_full"
            )
            returnResult(
                PaymentException(
                    ErrorCode.PAYMENT_FAILED,
                    this.getString(PaymentBaseR.string.page_purchase_on_payment_failed)
                )
            )
            return
        }
        // getQueryParameter gives null only when the key is absent, so an empty authCode value
        // still proceeds.
        val authCode: String? = intent.data?.getQueryParameter("authCode")
        if (authCode == null) {
            techTrack?.setPaymentDurationEndType(
                "return_data_auth_code_is_null",
                "return_data_auth_code_is_null"
            )
            returnResult(
                PaymentException(
                    ErrorCode.PAYMENT_FAILED,
                    this.getString(PaymentBaseR.string.page_purchase_on_payment_failed)
                )
            )
            return
        }
        scope.launch(Dispatchers.IO) {
            techTrack?.confirmPurchaseRequestTime()
            netReq?.let {
                // transactionId was already checked for null in processPayment, so the
                // empty-string fallback is never used here.
                val result = it.authorOrder(transactionId ?: "", authCode)
                // A Result is either a failure or a success, so exactly one of the two reports
                // runs.
                result.exceptionOrNull()?.let {
                    techTrack?.setPaymentDurationEndType("confirm_error", it.message ?: "")
                    withContext(Dispatchers.Main) {
                        reportAutoDebitAddError(this@AlipayPlusActivity, it)
                    }
                }
                if (result.isSuccess) {
                    withContext(Dispatchers.Main) {
                        reportAutoDebitAddSuccess(this@AlipayPlusActivity)
                    }
                }
            }
        }
    }

    private fun processCheckOut() {
        scope.launch {
            techTrack?.confirmPurchaseRequestTime()
            // The scope already uses Main; this withContext makes the Main dispatcher for
            // runCheckOut explicit.
            withContext(Dispatchers.Main) {
                runCheckOut(this@AlipayPlusActivity)
            }
        }
    }

    private fun returnResult(result: Throwable) {
        // The callback runs before finish(); if none is set, the activity only finishes.
        alipayPlusResultCallback?.onResult(result)
        finish()
    }

    override fun onSaveInstanceState(outState: Bundle) {
        // These keys must match the ones read in onRestoreInstanceState.
        outState.putString("transaction", transactionId)
        outState.putString("method", method)
        outState.putBoolean("needAuthCode", needAuthCode)
        super.onSaveInstanceState(outState)
    }

    override fun onDestroy() {
        super.onDestroy()
        // Cancelling the job cancels coroutines still pending, such as an authorOrder report, and
        // unregistering stops foreground callbacks for this instance.
        job.cancel()
        TapActivityLifecycleTracker.unregisterActivityLifecycleCallbacks(lifecycleCallbacks)
    }

    companion object {
        private const val TAG = "AlipayPlusActivity"
    }

}
