/*
 * Runs a PayPal vault flow through Braintree for one order and reports how it ends. onCreate reads
 * the order id and client token from the intent or from saved state. It builds a BraintreeClient
 * and a PayPalClient with this activity as listener, and starts tokenizing only when the intent
 * carries the launch flag. PayPal then calls onPayPalSuccess or onPayPalFailure. A nonce is sent
 * with the order id to authorOrder, and each outcome goes through returnResult, which reports null
 * or a Throwable and then finishes the activity.
 */
package com.taptap.payment.braintree

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.os.Handler
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope
import com.braintreepayments.api.BraintreeClient
import com.braintreepayments.api.PayPalAccountNonce
import com.braintreepayments.api.PayPalClient
import com.braintreepayments.api.PayPalListener
import com.braintreepayments.api.PayPalVaultRequest
import com.braintreepayments.api.UserCanceledException
import com.taptap.payment.protocol.INetReq
import com.taptap.payment.protocol.error.ErrorCode
import com.taptap.payment.protocol.error.PaymentException
import com.taptap.payment.protocol.track.ITapPayTechTrack
import com.taptap.sdk.kit.internal.utils.localize.TapLocalizeUtil
import com.taptap.sdk.servicemanager.utils.ServiceManagerComponent
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class BraintreeActivity : AppCompatActivity(), PayPalListener {
    private val techTrack: ITapPayTechTrack? by ServiceManagerComponent.injectOrNull<ITapPayTechTrack>()

    private val netReq: INetReq? by ServiceManagerComponent.injectOrNull<INetReq>()

    private var braintreeClient: BraintreeClient? = null
    private var paypalClient: PayPalClient? = null
    private var orderId: String? = null
    private var token: String? = null
    private var methodType: String? = null
    private var amount: String? = null
    private var currencyCode: String? = null
    private var launched: Boolean = false

    /**
     * Passes null on success, or the error otherwise, to braintreeResultCallback if it is set,
     * then finishes the activity 200 ms later on the main looper.
     */
    fun returnResult(result: Throwable?) {
        braintreeResultCallback?.onResult(result)
        Handler(mainLooper).postDelayed({
            finish()
        }, 200)
    }

    /**
     * Replaces the held intent so later reads of its extras see the newest delivery; a null intent
     * keeps the old one.
     */
    override fun onNewIntent(intent: Intent?) {
        super.onNewIntent(intent)
        intent?.let {
            this.intent = it
        }
    }

    /**
     * Only the order id and token are saved, so after recreation methodType, amount and
     * currencyCode can come only from the intent.
     */
    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        outState.putString("order", orderId)
        outState.putString("token", token)
    }

    override fun attachBaseContext(newBase: Context) {
        super.attachBaseContext(TapLocalizeUtil.wrapperContext(newBase))
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // For each key the intent extra wins, and saved state is used only where the intent lacks
        // that key.
        orderId = intent.extras?.getString("order") ?: savedInstanceState?.getString("order")
        token = intent.extras?.getString("token") ?: savedInstanceState?.getString("token")
        methodType = intent.extras?.getString("methodType") ?: savedInstanceState?.getString("methodType")
        amount = intent.extras?.getString("amount") ?: savedInstanceState?.getString("amount")
        currencyCode = intent.extras?.getString("currencyCode") ?: savedInstanceState?.getString("currencyCode")
        // Both values are needed to build the Braintree clients; if either is missing the payment
        // fails at once and the activity finishes without creating any client.
        if (orderId == null || token == null) {
            techTrack?.setPaymentDurationEndType(
                "payment_activity_intent_data_null",
                "payment_activity_intent_data_null, " + (if (orderId == null) "orderId is null" else "") + ", " + (if (token == null) "token is null" else "")
            )
            returnResult(PaymentException(ErrorCode.PAYMENT_FAILED, "order or token is null"))
            return
        } else {
            techTrack?.setPaymentDurationOpenUrlTime()
        }
        braintreeClient = BraintreeClient(this, token!!)
        braintreeClient!!.invalidateClientToken()
        paypalClient = PayPalClient(this, braintreeClient!!).apply {
            setListener(this@BraintreeActivity)
        }
        // The launch extra is removed after use, so a recreation that reuses this intent does not
        // open PayPal a second time; launched stays true until the next onPause.
        if (intent.extras?.getBoolean("launch") == true) {
            launched = true
            intent.removeExtra("launch")
            paypalClient?.tokenizePayPalAccount(this@BraintreeActivity, PayPalVaultRequest())
        }

    }

    override fun onPause() {
        super.onPause()
        launched = false
    }

    override fun onPayPalSuccess(payPalAccountNonce: PayPalAccountNonce) {
        techTrack?.setPaymentDurationReturnUrlTime()
        lifecycleScope.launch {
            techTrack?.confirmPurchaseRequestTime()
            netReq?.let {
                // The listener is registered only after onCreate's null check, so orderId is
                // normally set here. A failed result reports its exception; a successful one
                // reports null.
                val result = it.authorOrder(orderId ?: "", payPalAccountNonce.string)
                result
                    .exceptionOrNull()?.let { error ->
                        techTrack?.setPaymentDurationEndType("confirm_error", error.message ?: "")
                        withContext(Dispatchers.Main) {
                            returnResult(error)
                        }
                    }
                if (result.isSuccess) {
                    withContext(Dispatchers.Main) {
                        returnResult(null)
                    }
                }
            }
        }
    }

    override fun onPayPalFailure(error: Exception) {
        techTrack?.setPaymentDurationReturnUrlTime()
        if (error is UserCanceledException && launched) {
            // A cancel arriving before the activity was first paused is ignored
            return
        }
        // Any remaining cancel becomes PAYMENT_CANCEL; every other error becomes PAYMENT_FAILED
        // carrying its message, or an empty message when there is none.
        val paymentException = if (error is UserCanceledException) {
            techTrack?.setPaymentDurationEndType("user_cancel_purchase", error.message ?: "")
            PaymentException(ErrorCode.PAYMENT_CANCEL, "onPayPalFailure: UserCanceledException")
        } else {
            techTrack?.setPaymentDurationEndType("braintree_return_error", error.message ?: "")
            PaymentException(ErrorCode.PAYMENT_FAILED, error.message ?: "")
        }
        returnResult(paymentException)
    }

}
