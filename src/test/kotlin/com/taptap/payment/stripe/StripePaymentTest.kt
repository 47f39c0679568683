/*
 * Tests StripePayment and its StripeActivity under Robolectric, with TapTapSdk initialized on a
 * plain host activity. pay() registers a StripePayment on the host and starts processPayment in a
 * Main-dispatcher coroutine. It then pumps the looper until the Result completes, running onStart
 * once StripeActivity has been launched. The launcher test acts as Stripe: it answers
 * StripeActivity's confirmation activity with a PaymentResult bundle and checks the ErrorCode and
 * text each result becomes. Other tests cover the checkout page's new-card form and failures from
 * missing content, missing extras and unknown decline codes.
 */
package com.taptap.payment.stripe

import android.app.Activity
import android.content.Intent
import android.os.Looper
import android.view.View
import androidx.core.os.bundleOf
import androidx.recyclerview.widget.RecyclerView
import com.stripe.android.core.StripeError
import com.stripe.android.core.exception.*
import com.stripe.android.exception.CardException
import com.stripe.android.model.CardParams
import com.stripe.android.model.ConfirmPaymentIntentParams
import com.stripe.android.payments.paymentlauncher.PaymentResult
import com.stripe.android.view.CardMultilineWidget
import com.taptap.payment.checkout.api.TapTapCheckOut
import com.taptap.payment.checkout.api.TapTapCheckOutCallback
import com.taptap.payment.checkout.api.bean.TapTapCheckOutParams
import com.taptap.payment.checkout.impl.CheckoutResult
import com.taptap.payment.checkout.net.entity.PaymentMethodWrapper
import com.taptap.payment.checkout.page.PaymentActivity
import com.taptap.payment.checkout.page.checkout.adapter.PaymentMethodAdapter
import com.taptap.payment.protocol.bean.*
import com.taptap.payment.protocol.error.ErrorCode.*
import com.taptap.payment.protocol.error.PaymentException
import com.taptap.payment.stripe.convert.StripeErrorConvert
import com.taptap.sdk.core.TapTapSdk
import com.taptap.sdk.core.TapTapSdkOptions
import java.time.Duration
import kotlinx.coroutines.*
import kotlinx.serialization.json.*
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import standin.backend.PaymentBackend
import com.taptap.payment.protocol.R as ProtocolR

@RunWith(RobolectricTestRunner::class)
class StripePaymentTest {
    private val app = RuntimeEnvironment.getApplication()
    private val host = Robolectric.buildActivity(Activity::class.java).setup().get()
        .also { TapTapSdk.init(it, TapTapSdkOptions("client-1", "token", 1, null, false)) }
    /**
     * The method content: intent client secret, publishable key and saved payment method id, each
     * checked on the started intent.
     */
    private val content = mapOf("paymentIntent" to "pi_1_secret_2", "publishableKey" to "pk_test_1", "paymentMethodId" to "pm_1")
    private val card = "4242424242424242"

    /** Runs the main looper, its clock following real time, until [done]. */
    private fun waitUntil(done: () -> Boolean) {
        // Up to 1000 rounds, checking before each 10 ms looper step and 10 ms sleep, so an already
        // finished wait costs nothing.
        repeat(1000) {
            if (done()) return
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10))
            Thread.sleep(10)
        }
        fail("timed out")
    }

    @OptIn(ExperimentalCoroutinesApi::class)
    private fun pay(method: String, content: Map<String, String>?, onStart: () -> Unit = {}): Result<TapTapTransaction> {
        // register(host) gives the payment the activity StripeActivity is started from, which is
        // why onStart reads it from host.
        val payment = StripePayment().apply { register(host); preparePayment() }
        // Null content stays null rather than an empty object; missingInputsFail relies on this
        // for PAYMENT_PARAMS_ERROR.
        val params = content?.let { JsonObject(it.mapValues { (_, v) -> JsonPrimitive(v) }) }
        val pending = CoroutineScope(Dispatchers.Main).async {
            // Card params are passed for both methods; the saved-card path is expected to send
            // paymentMethodId instead.
            payment.processPayment(TapTapTransaction("tx1"), ProcessPaymentParamsBean(params, method, null, CardParams(card, 12, 2030, "123")))
        }
        // Idling runs the coroutine up to its first suspension, so StripeActivity's start intent
        // exists when onStart runs.
        shadowOf(Looper.getMainLooper()).idle()
        onStart()
        waitUntil { pending.isCompleted }
        // getCompleted may be called only after completion, hence the wait and the opt-in.
        return pending.getCompleted()
    }

    private fun Intent.confirmParams() = getParcelableExtra<ConfirmPaymentIntentParams>("params")!!
    /**
     * Reads the card number back out of the map Stripe's params build.
     */
    private fun ConfirmPaymentIntentParams.cardNumber() = (paymentMethodCreateParams!!.toParamMap()["card"] as Map<*, *>)["number"]

    @Test fun newCardPageHandsValidCardToStripe() {
        val backend = PaymentBackend().start()
        System.setProperty("payment.server.url", backend.url)
        val price = TapTapPriceBean(9900, "USD", "$0.99")
        // The trade is created first; its transaction id goes into the checkout and comes back as
        // the orderId extra.
        val id = backend.createTrade("order-1", JsonNull).transactionId
        TapTapCheckOut.Builder().params(
            TapTapCheckOutParams("order-1", PaymentBusinessType.IAP, "", TapTapGoodsDetail("Gems", null, price, null), "", "", price, id)
        ).build()!!.open(host, object : TapTapCheckOutCallback {
            override fun onCheckoutResult(result: CheckoutResult) {}
        })
        val page = Robolectric.buildActivity(PaymentActivity::class.java, shadowOf(host).nextStartedActivity).setup().get()
        val list = page.findViewById<RecyclerView>(R.id.payment_details)
        // Measuring and laying out the list makes it bind rows; without that,
        // findViewHolderForAdapterPosition gives null.
        fun click(row: Int) = list.run {
            measure(View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(3000, View.MeasureSpec.EXACTLY))
            layout(0, 0, 1000, 3000)
            findViewHolderForAdapterPosition(row)!!.itemView.performClick()
        }
        waitUntil { (list.adapter?.itemCount ?: 0) > 0 }
        click(list.adapter!!.itemCount - 1)
        // The stripe row's index is read from the adapter data only after the first click.
        click((list.adapter as PaymentMethodAdapter).dataList.indexOfFirst { (it as? PaymentMethodWrapper)?.paymentMethod?.method == "stripe" })
        page.findViewById<View>(R.id.pay).performClick()
        waitUntil { page.findViewById<View>(R.id.tc_create_new_card_view) != null }

        val widget = page.findViewById<CardMultilineWidget>(R.id.tc_create_new_card_view)
        val pay = page.findViewById<View>(R.id.pay)
        // With no card entered, pay is dimmed to half alpha and disabled.
        assertEquals(0.5f to false, pay.alpha to pay.isEnabled)
        // Clicking with an empty card must not leave the card page.
        pay.performClick()
        shadowOf(Looper.getMainLooper()).idle()
        assertTrue("an invalid card stays on its page", widget.isAttachedToWindow)
        widget.setCardNumber(card)
        widget.setExpiryDate(12, 2030)
        widget.setCvcCode("123")
        // A complete card enables pay at full alpha.
        assertEquals(1f to true, pay.alpha to pay.isEnabled)
        pay.performClick()
        waitUntil { shadowOf(page).peekNextStartedActivity() != null }
        val started = shadowOf(page).nextStartedActivity
        // StripeActivity is started with the backend transaction id as orderId and the typed card
        // number.
        assertEquals(id to card, started.getStringExtra("orderId") to started.confirmParams().cardNumber())
        backend.stop()
    }

    @Test fun launcherResultsReachThePayment() {
        // A card error with a decline code, expected to give the Stripe resource text for
        // insufficient_funds.
        val declined = CardException(StripeError(code = "card_declined", declineCode = "insufficient_funds"), null)
        fun text(id: Int) = app.getString(id)
        // Each pair is a PaymentResult and its expected code and message; null means success.
        listOf(
            PaymentResult.Completed to null,
            PaymentResult.Canceled to (PAYMENT_CANCEL to "Stripe user cancel purchase"),
            PaymentResult.Failed(declined) to (PAYMENT_FAILED to text(R.string.stripe_card_error_insufficient_funds)),
            PaymentResult.Failed(APIConnectionException()) to (NETWORK_ERROR to text(ProtocolR.string.page_purchase_on_network_error)),
            PaymentResult.Failed(RateLimitException()) to (PAYMENT_TOO_MANY_REQUEST to text(ProtocolR.string.page_purchase_on_too_many_request)),
            PaymentResult.Failed(APIException(StripeError(), null, 500, "api says no", null)) to (PAYMENT_FAILED to "api says no"),
            PaymentResult.Failed(IllegalStateException()) to (INTERNAL_SERVER_ERROR to text(ProtocolR.string.page_purchase_on_internal_server_error)),
        ).forEachIndexed { i, (result, expected) ->
            // New card and saved method take turns.
            val saved = i % 2 == 1
            val error = pay(if (saved) "stripe_saved_card" else "stripe", content) {
                val started = shadowOf(host).nextStartedActivity
                val params = started.confirmParams()
                // orderId is the transaction, token the publishable key, clientSecret the
                // paymentIntent value, then either the saved method id or the card number.
                assertEquals(listOf("tx1", "pk_test_1", "pi_1_secret_2", if (saved) "pm_1" else card), listOf(started.getStringExtra("orderId"),
                    started.getStringExtra("token"), params.clientSecret, if (saved) params.paymentMethodId else params.cardNumber()))
                // StripeActivity starts a confirmation activity for result; the test answers it
                // with the PaymentResult bundle.
                val stripe = Robolectric.buildActivity(StripeActivity::class.java, started).setup().get()
                val confirm = shadowOf(stripe).nextStartedActivityForResult.intent
                shadowOf(stripe).receiveResult(confirm, Activity.RESULT_OK, Intent().putExtras(result.toBundle()))
            }.exceptionOrNull() as PaymentException?
            assertEquals(expected, error?.let { it.code to it.message })
        }
    }

    @Test fun missingInputsFail() {
        val invalidCard = app.getString(R.string.stripe_card_page_purchase_input_card_invalid)
        fun error(method: String, content: Map<String, String>?) = pay(method, content).exceptionOrNull() as PaymentException
        // No content at all is a parameter error.
        assertEquals(PAYMENT_PARAMS_ERROR, error("stripe", null).code)
        // An error key in content fails with its value after "Stripe error: ".
        assertEquals("Stripe error: no_intent", error("stripe", mapOf("error" to "no_intent")).message)
        // A saved card without paymentMethodId reports the invalid-card text.
        assertEquals(invalidCard, error("stripe_saved_card", content - "paymentMethodId").message)
        assertEquals(PAYMENT_FAILED, error("stripe_saved_card", content - "publishableKey").code)

        // The page itself, started without key, order or params.
        var reported: Throwable? = null
        // A global callback catches what StripeActivity reports when it is started directly with
        // incomplete extras.
        setStripeResultCallback(object : StripeResultInternalCallback {
            override fun onResult(result: Throwable?) { reported = result }
        })
        // The extras are checked in order: key, then order id, then confirm params, so each case
        // supplies what the earlier checks need.
        for ((extras, message) in listOf(
            bundleOf("orderId" to "tx1") to "publishableKey is null",
            bundleOf("token" to "pk") to "orderId is null",
            bundleOf("token" to "pk", "orderId" to "tx1", "launch" to true) to "ConfirmPaymentIntentParams is null",
        )) {
            Robolectric.buildActivity(StripeActivity::class.java, Intent(app, StripeActivity::class.java).putExtras(extras)).setup()
            assertEquals(PAYMENT_FAILED to message, (reported as PaymentException).let { it.code to it.message })
        }
        // Without a context, explain returns the decline code itself; with one, an unknown code
        // gives the generic payment-failed text.
        assertEquals("insufficient_funds", StripeErrorConvert.explain(null, "insufficient_funds"))
        assertEquals(app.getString(ProtocolR.string.page_purchase_on_payment_failed), StripeErrorConvert.explain(app, "do_not_know"))
    }
}
