/*
 * Runs Stripe card payments. processPayment decodes the provider params and rejects missing or
 * erroneous ones, then builds confirm-intent params from either a newly entered card or a saved
 * payment method id. stripePay sets up Stripe's configuration, starts StripeActivity on the main
 * thread and suspends until the callback set in init completes asyncResult. register must supply
 * an activity first, and preparePayment must run before each payment so that a fresh deferred is
 * waiting for the result.
 */
package com.taptap.payment.stripe

import android.app.Activity
import android.content.Intent
import com.stripe.android.PaymentConfiguration
import com.stripe.android.model.CardParams
import com.stripe.android.model.ConfirmPaymentIntentParams
import com.stripe.android.model.PaymentMethodCreateParams
import com.taptap.payment.protocol.IPayment
import com.taptap.payment.protocol.bean.ProcessPaymentParamsBean
import com.taptap.payment.protocol.bean.ProviderParamsBean.Stripe
import com.taptap.payment.protocol.bean.ProviderParamsListBean
import com.taptap.payment.protocol.bean.TapTapTransaction
import com.taptap.payment.protocol.bean.TradeCreationParams
import com.taptap.payment.protocol.error.ErrorCode
import com.taptap.payment.protocol.error.PaymentException
import com.taptap.payment.protocol.track.ITapPayTechTrack
import com.taptap.sdk.kit.internal.TapLogger
import com.taptap.sdk.kit.internal.json.TapJson
import com.taptap.sdk.servicemanager.utils.ServiceManagerComponent
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.decodeFromJsonElement
import java.lang.ref.WeakReference

class StripePayment : IPayment {

	override val provider: String = PROVIDER

	/**
	 * Held weakly so the provider does not keep the activity alive; it stays empty until register
	 * is called.
	 */
	private var context: WeakReference<Activity?> = WeakReference(null)
	/**
	 * Fallback key from setParams, used only when the per-payment Stripe params carry no
	 * publishableKey.
	 */
	private var publishableKey: String? = null

	override fun setParams(params: ProviderParamsListBean.ProviderParamsBean.Params) {
		publishableKey = params.publishableKey
	}

	/**
	 * One-shot result: null means success and a throwable means failure. Once it is completed,
	 * later completions are ignored, so it needs replacing per payment.
	 */
	private var asyncResult = CompletableDeferred<Throwable?>()


	override fun register(activity: Activity) {
		context = WeakReference(activity)
	}

	override fun preparePayment(){
		super.preparePayment()
		// Cancelling makes any coroutine still awaiting the previous deferred throw, and the new
		// instance is the one the next stripePay awaits.
		asyncResult.cancel()
		asyncResult = CompletableDeferred()
	}

	init {
		// The callback reads the asyncResult field at call time, so it completes whichever
		// deferred preparePayment installed last.
		setStripeResultCallback(object : StripeResultInternalCallback {
			override fun onResult(result: Throwable?) {
				asyncResult.complete(result)
			}
		})
	}

	private val techTrack by ServiceManagerComponent.inject<ITapPayTechTrack>()

	override suspend fun getTradeCreationParams(): TradeCreationParams {
		// Stripe contributes nothing to trade creation; both arguments are null.
		return TradeCreationParams(null, null)
	}

	override suspend fun processPayment(
		transaction: TapTapTransaction,
		processInfo: ProcessPaymentParamsBean
	): Result<TapTapTransaction> {
		// process params
		val providerParams: Stripe? = processInfo.providerParams?.let { element ->
			try {
				// A decode failure is logged and becomes null, so it ends in the same "CONTENT is
				// null" failure as absent params.
				TapJson.json.decodeFromJsonElement<Stripe?>(element)
			} catch (e: Exception) {
				TapLogger.loge("TapJson", throwable = e)
				null
			}
		}
		if (providerParams == null) {
			techTrack?.setPaymentDurationEndType(
				"provider_error",
				"Stripe CONTENT is null"
			)
			return Result.failure(
				PaymentException(
					ErrorCode.PAYMENT_PARAMS_ERROR,
					"Stripe CONTENT is null"
				)
			)
		}
		// A non-empty error string from the server aborts before the pay page opens; null and an
		// empty string both pass.
		if (providerParams.error.orEmpty().isNotEmpty()) {
			techTrack?.setPaymentDurationEndType(
				"provider_error",
				"Stripe error: ${providerParams.error}"
			)
			return Result.failure(
				PaymentException(
					ErrorCode.PAYMENT_PARAMS_ERROR,
					"Stripe error: ${providerParams.error}"
				)
			)
		}
		// start pay
		if (processInfo.paymentMethod == NEW_CARD_METHOD) {
			// Any other type, or null, fails with the localized invalid-card message, which is
			// empty when no activity is registered.
			val cardParams = processInfo.paymentMethodParams as? CardParams
			if (cardParams == null) {
				return Result.failure(PaymentException(
						ErrorCode.PAYMENT_FAILED,
						context.get()?.getString(R.string.stripe_card_page_purchase_input_card_invalid)
							.orEmpty()
					))
			}
			return stripePayWithNewCard(transaction, providerParams, cardParams)
		} else {
			// Every method other than the new card uses the saved method id carried in the
			// provider params.
			val paymentMethodId = providerParams.paymentMethodId
			if (paymentMethodId == null) {
				return Result.failure(PaymentException(
						ErrorCode.PAYMENT_FAILED,
						context.get()?.getString(R.string.stripe_card_page_purchase_input_card_invalid)
							.orEmpty()
					))
			}
			return stripePayWithPaymentId(transaction, providerParams, paymentMethodId)
		}
	}

	private suspend fun stripePayWithPaymentId(
		transaction: TapTapTransaction,
		params: Stripe,
		paymentId: String
	): Result<TapTapTransaction> {
		// The paymentIntent value is passed as the client secret of the intent to confirm.
		val confirmPaymentIntentParams =
			ConfirmPaymentIntentParams.createWithPaymentMethodId(
				paymentId,
				params.paymentIntent!!
			)
		return stripePay(transaction, params, confirmPaymentIntentParams)
	}

	private suspend fun stripePayWithNewCard(
		transaction: TapTapTransaction,
		params: Stripe,
		cardParams: CardParams
	): Result<TapTapTransaction> {
		val paymentMethodCreateParams =
			PaymentMethodCreateParams.createCard(cardParams)
		// Wrapping the card as create params lets Stripe create the payment method during
		// confirmation.
		val confirmPaymentIntentParams = ConfirmPaymentIntentParams
			.createWithPaymentMethodCreateParams(
				paymentMethodCreateParams,
				params.paymentIntent.orEmpty()
			)
		return stripePay(transaction, params, confirmPaymentIntentParams)
	}


	private suspend fun stripePay(
		transaction: TapTapTransaction,
		params: Stripe,
		confirmPaymentIntentParams: ConfirmPaymentIntentParams
	): Result<TapTapTransaction> {
		// The per-payment key takes precedence over the one from setParams.
		val token = params.publishableKey ?: publishableKey
		// The activity is held from here, so it can't be collected before it starts the pay page.
		val host = context.get()
		if (token == null || host == null) {
			techTrack?.setPaymentDurationEndType(
				"provider_error",
				"stripePay publishableKey is null or context is null"
			)
			return Result.failure(
				PaymentException(
					ErrorCode.PAYMENT_FAILED,
					"Stripe publishableKey is null or context is null"
				)
			)
		}

		// Stores the key in Stripe's global configuration before StripeActivity starts.
		PaymentConfiguration.init(host.applicationContext, token)
		// startActivity is called on the main thread.
		withContext(Dispatchers.Main) {
			val stripeIntent = Intent(host, StripeActivity::class.java)
			host.let { ctx ->
				stripeIntent.putExtra("params", confirmPaymentIntentParams)
				stripeIntent.putExtra("token", token)
				stripeIntent.putExtra("launch", true)
				stripeIntent.putExtra("orderId", transaction.transactionId)
				ctx.startActivity(stripeIntent)
			}
		}

		// wait for the result reported back by StripeActivity
		return withContext(Dispatchers.IO) {
			// If preparePayment was not called after an earlier payment completed, this returns
			// that old result at once.
			val error = asyncResult.await()
			if (error == null) Result.success(transaction) else Result.failure(error)
		}
	}

	companion object {
		const val PROVIDER = "stripe"
		/**
		 * Equals PROVIDER, so a paymentMethod of "stripe" selects the new-card path.
		 */
		const val NEW_CARD_METHOD = "stripe"
	}
}
