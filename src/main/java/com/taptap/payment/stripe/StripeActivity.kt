/*
 * Runs one Stripe payment confirmation inside an activity and reports the outcome through
 * stripeResultCallback before it finishes. onCreate reads the publishable key and order id from
 * the launch intent, falling back to saved state. It builds a PaymentLauncher bound to
 * onPaymentResult and, when the launch flag is set, confirms the ConfirmPaymentIntentParams found
 * in the extras. onPaymentResult turns the Stripe result into null on completion or into a
 * PaymentException, and getPaymentException picks the error code and user-facing message from the
 * exception type. Each exit path records an end type on the optional tech tracker before
 * returnResult delivers the result and closes the activity.
 */
package com.taptap.payment.stripe

import android.content.Context
import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import com.stripe.android.core.exception.APIConnectionException
import com.stripe.android.core.exception.APIException
import com.stripe.android.core.exception.RateLimitException
import com.stripe.android.exception.CardException
import com.stripe.android.model.ConfirmPaymentIntentParams
import com.stripe.android.payments.paymentlauncher.PaymentLauncher
import com.stripe.android.payments.paymentlauncher.PaymentResult
import com.taptap.payment.protocol.ITapSDKManager
import com.taptap.payment.protocol.R
import com.taptap.payment.protocol.error.ErrorCode
import com.taptap.payment.protocol.error.PaymentException
import com.taptap.payment.protocol.track.ITapPayTechTrack
import com.taptap.payment.stripe.convert.StripeErrorConvert
import com.taptap.sdk.servicemanager.utils.ServiceManagerComponent

internal class StripeActivity : AppCompatActivity() {

    /**
     * Both services are injected lazily and may be null, so every use goes through a safe call,
     * and a missing service just skips tracking or the context lookup.
     */
    private val techTrack by ServiceManagerComponent.injectOrNull<ITapPayTechTrack>()
    private val tapSDKManager by ServiceManagerComponent.injectOrNull<ITapSDKManager>()

    private var publishableKey: String? = null
    private var orderId: String? = null

    /**
     * Assigned only after both required extras are present; the early-return paths leave it unset,
     * and nothing on those paths reads it.
     */
    private lateinit var launcher: PaymentLauncher

    /**
     * A null argument means success, and any Throwable is the failure handed to the callback; the
     * activity finishes in both cases.
     */
    private fun returnResult(result: Throwable?) {
        stripeResultCallback?.onResult(result)
        finish()
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)

        // Only the publishable key goes into the bundle; onCreate prefers the intent value and
        // reads the saved bundle only when the intent lacks it.
        outState.putString(ARG_TOKEN_KEY, publishableKey)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        techTrack?.setPaymentDurationOpenUrlTime()

        publishableKey = intent.extras?.getString(ARG_TOKEN_KEY)
            ?: savedInstanceState?.getString(ARG_TOKEN_KEY)
        orderId = intent.extras?.getString(ARG_ORDER_ID_KEY)
            ?: savedInstanceState?.getString(ARG_ORDER_ID_KEY)
        if (null == publishableKey) {
            techTrack?.setPaymentDurationEndType(
                "stripe_publishable_key_is_null",
                "publishableKey is null"
            )


            returnResult(
                PaymentException(
                    ErrorCode.PAYMENT_FAILED,
                    "publishableKey is null"
                )
            )

            return
        }
        if (null == orderId) {
            techTrack?.setPaymentDurationEndType(
                "stripe_order_id_is_null",
                "orderId is null"
            )


            returnResult(
                PaymentException(
                    ErrorCode.PAYMENT_FAILED,
                    "orderId is null"
                )
            )

            return
        }
        // Created on every onCreate, including after recreation, so that a result arriving for the
        // new instance is still routed to onPaymentResult.
        launcher = PaymentLauncher.create(
            this,
            publishableKey!!,
            null,

            ::onPaymentResult
        )
        if (intent.extras?.getBoolean(ARG_LAUNCH_KEY) == true) {
            val params = intent.extras?.getParcelable<ConfirmPaymentIntentParams?>(ARG_PARAMS_KEY)
            if (null == params) {
                techTrack?.setPaymentDurationEndType(
                    "stripe_data_is_null",
                    "ConfirmPaymentIntentParams is null"
                )
                returnResult(
                    PaymentException(
                        ErrorCode.PAYMENT_FAILED,
                        "ConfirmPaymentIntentParams is null"
                    )
                )
                return
            }
            // Removing the flag means a recreated activity holding the same intent does not
            // confirm a second time; it only waits for the pending result.
            intent.removeExtra(ARG_LAUNCH_KEY)

            launcher.confirm(params)
        }
    }

    private fun onPaymentResult(result: PaymentResult) {


        // Completed maps to null, so the callback sees success, while Canceled maps to a
        // PAYMENT_CANCEL exception and Failed is classified by getPaymentException.
        val state = when (result) {
            is PaymentResult.Canceled -> {
                techTrack?.setPaymentDurationEndType(
                    "user_cancel_purchase",
                    "user_cancel_purchase"
                )
                PaymentException(ErrorCode.PAYMENT_CANCEL, "Stripe user cancel purchase")
            }

            is PaymentResult.Failed -> {
                getPaymentException(result)
            }


            is PaymentResult.Completed -> {
                null
            }
        }

        returnResult(state)
    }


    private fun getPaymentException(result: PaymentResult.Failed): PaymentException {

        // A when takes the first matching branch, so the more specific Stripe exception types are
        // tested before the general APIException, and anything unmatched becomes
        // INTERNAL_SERVER_ERROR with a generic message.
        val (code, message) = when (result.throwable) {
            is CardException -> {


                techTrack?.setPaymentDurationEndType(
                    "stripe_card_error",
                    result.throwable.message ?: ""
                )
                val e = result.throwable as CardException

                // The decline code is used when present, else the card error code, else an empty
                // string, and it is converted with the SDK manager's context, which may be null.
                ErrorCode.PAYMENT_FAILED to StripeErrorConvert.explain(
                    tapSDKManager?.context,
                    e.declineCode ?: e.code ?: ""
                )
            }

            is APIConnectionException -> {
                techTrack?.setPaymentDurationEndType(
                    "STRIPE_API_CONNECTION_ERROR",
                    result.throwable.message ?: ""
                )
                ErrorCode.NETWORK_ERROR to getString(R.string.page_purchase_on_network_error)
            }

            is RateLimitException -> {
                techTrack?.setPaymentDurationEndType(
                    "STRIPE_RATE_LIMIT_ERROR",
                    result.throwable.message ?: ""
                )
                ErrorCode.PAYMENT_TOO_MANY_REQUEST to getString(R.string.page_purchase_on_too_many_request)
            }

            is APIException -> {
                techTrack?.setPaymentDurationEndType(
                    "STRIPE_API_ERROR",
                    result.throwable.message ?: ""
                )
                ErrorCode.PAYMENT_FAILED to explain(
                    result.throwable as APIException,
                    this
                )
            }

            else -> {
                techTrack?.setPaymentDurationEndType(
                    "STRIPE_INTERNAL_SERVER_ERROR",
                    result.throwable.message ?: ""
                )
                ErrorCode.INTERNAL_SERVER_ERROR to getString(R.string.page_purchase_on_internal_server_error)
            }
        }

        return PaymentException(code, message)
    }

    private fun explain(apiException: APIException, context: Context): String {
        // Falls back to the generic payment-failed string when the exception has no message.
        return apiException.message ?: context.getString(R.string.page_purchase_on_payment_failed)
    }

    companion object {


        /**
         * Intent extra keys: launch is a Boolean flag, params holds the parcelable
         * ConfirmPaymentIntentParams, token holds the publishable key, and orderId holds the order
         * id.
         */
        const val ARG_LAUNCH_KEY = "launch"
        const val ARG_PARAMS_KEY = "params"

        const val ARG_ERROR_KEY = "error"
        const val ARG_TOKEN_KEY = "token"
        const val ARG_ORDER_ID_KEY = "orderId"

    }

}
