package com.taptap.payment.checkout

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.os.Looper
import android.text.Spanned
import android.text.style.ClickableSpan
import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.taptap.payment.checkout.api.TapTapCheckOut
import com.taptap.payment.checkout.api.TapTapCheckOutCallback
import com.taptap.payment.checkout.api.bean.TapTapCheckOutParams
import com.taptap.payment.checkout.impl.CheckoutResult
import com.taptap.payment.checkout.impl.ConfirmPaymentManager
import com.taptap.payment.checkout.net.entity.OfferEntity
import com.taptap.payment.checkout.net.entity.PaymentMethodWrapper
import com.taptap.payment.checkout.net.entity.ProductEntity
import com.taptap.payment.checkout.page.PaymentActivity
import com.taptap.payment.checkout.page.checkout.PaymentWebViewActivity
import com.taptap.payment.checkout.page.checkout.adapter.PaymentMethodAdapter
import com.taptap.payment.core.payments.GenericActivity
import com.taptap.payment.core.payments.GenericPayment
import com.taptap.payment.protocol.bean.PaymentBusinessType
import com.taptap.payment.protocol.bean.TapPaymentResponseCode
import com.taptap.payment.protocol.bean.TapTapGoodsDetail
import com.taptap.payment.protocol.bean.TapTapPriceBean
import com.taptap.payment.protocol.error.ErrorCode
import com.taptap.payment.protocol.error.PaymentException
import com.taptap.sdk.core.TapTapSdk
import com.taptap.sdk.core.TapTapSdkOptions
import com.taptap.sdk.kit.internal.json.TapJson
import java.time.Duration
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.encodeToJsonElement
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import standin.analytics.RecordingDBService
import standin.backend.BackendError
import standin.backend.PaymentBackend

@RunWith(RobolectricTestRunner::class)
class CheckoutTest {
    private val backend = PaymentBackend().start()
    private val host = Robolectric.buildActivity(Activity::class.java).setup().get()
    private val price = TapTapPriceBean(9900, "USD", "$0.99")
    /**
     * Each checkout must add exactly one result here; tests check single() or the size to catch
     * duplicate reports.
     */
    private val results = mutableListOf<CheckoutResult>()
    private val callback = object : TapTapCheckOutCallback {
        override fun onCheckoutResult(result: CheckoutResult) {
            results += result
        }
    }

    @Before fun init() {
        // Reset before each test, because failedLoadsAndMissingParams points it at port 1 for a
        // while.
        System.setProperty("payment.server.url", backend.url)
        TapTapSdk.init(host, TapTapSdkOptions("client-1", "token", 1, null, false))
    }

    @After fun stop() = backend.stop()

    /** Runs the main looper, its clock following real time, until [done]. */
    private fun waitUntil(done: () -> Boolean) {
        // At most 300 rounds of 100 ms on the looper clock, about 30 s. The clock advances before
        // done is checked, so posted work gets a chance to run first.
        repeat(300) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
            if (done()) return
            Thread.sleep(20)
        }
        fail("timed out")
    }

    /**
     * The trade carries the same price, serialized with TapJson, that launch puts into the
     * checkout params.
     */
    private fun trade() = backend.createTrade("order-1", TapJson.json.encodeToJsonElement(price)).transactionId

    private fun launch(transactionId: String): ActivityController<PaymentActivity> {
        val goods = TapTapGoodsDetail("100 Gems", null, price, null)
        val params = TapTapCheckOutParams("order-1", PaymentBusinessType.IAP, "", goods, "", "", price, transactionId)
        // build() may return null; !! makes invalid params fail the test here. The page controller
        // is built from the intent open started.
        TapTapCheckOut.Builder().params(params).build()!!.open(host, callback)
        return Robolectric.buildActivity(PaymentActivity::class.java, shadowOf(host).nextStartedActivity).setup()
    }

    private fun open(transactionId: String) = launch(transactionId).get()

    private fun PaymentActivity.list(): RecyclerView = findViewById<RecyclerView>(R.id.payment_details).apply {
        // Robolectric lays nothing out on its own. Measuring and laying out at 1000×3000 on every
        // call creates view holders for the current rows, so findViewHolderForAdapterPosition does
        // not return null.
        val exactly = { size: Int -> View.MeasureSpec.makeMeasureSpec(size, View.MeasureSpec.EXACTLY) }
        measure(exactly(1000), exactly(3000))
        layout(0, 0, 1000, 3000)
    }

    /**
     * Each entry gets a label: product name with price, offer with a percent sign, method name
     * with * when selected, and any other entry as "view all".
     */
    private fun PaymentActivity.rows() = (list().adapter as PaymentMethodAdapter).dataList.map {
        when (it) {
            is ProductEntity -> "${it.name} ${it.formatPrice}"
            is OfferEntity -> "${it.offer}%"
            is PaymentMethodWrapper -> it.paymentMethod.method + if (it.selected) "*" else ""
            else -> "view all"
        }
    }

    /** Pays with the generic provider; the browser returns with [link], or without one. */
    private fun pay(activity: PaymentActivity, link: String?) {
        waitUntil { activity.list().adapter!!.itemCount > 0 }
        activity.findViewById<View>(R.id.pay).performClick()
        // The pay click starts GenericActivity only after a network round trip, so the test waits
        // for the intent instead of reading it at once.
        waitUntil { shadowOf(activity).peekNextStartedActivity() != null }
        val generic = Robolectric.buildActivity(GenericActivity::class.java, shadowOf(activity).nextStartedActivity)
        generic.setup()
        assertTrue(shadowOf(generic.get()).nextStartedActivity.dataString!!.contains("/pay-page/generic"))
        // Pause, an optional new intent, then resume mirrors returning from the browser. With a
        // null link, the page resumes with no return link.
        generic.pause()
        link?.let { generic.newIntent(Intent(Intent.ACTION_VIEW, Uri.parse(it))) }
        generic.resume()
    }

    private fun PaymentActivity.shown(id: Int) = findViewById<View>(id).visibility == View.VISIBLE

    @Test fun checkoutPageListsMethodsAndCancels() {
        val activity = open(trade())
        waitUntil { activity.list().adapter!!.itemCount > 0 }
        assertEquals(
            listOf("100 Gems $0.99", "10%", "generic*", "alipay_plus", "wechat_pay_h5", "view all"),
            activity.rows()
        )
        val list = activity.list()
        assertFalse(list.findViewHolderForAdapterPosition(4)!!.itemView.isEnabled)
        // Row 3 moves the selection to alipay_plus. Row 5 is "view all": it is replaced by stripe
        // and braintree.
        list.findViewHolderForAdapterPosition(3)!!.itemView.performClick()
        list.findViewHolderForAdapterPosition(5)!!.itemView.performClick()
        assertEquals(
            listOf("100 Gems $0.99", "10%", "generic", "alipay_plus*", "wechat_pay_h5", "stripe", "braintree"),
            activity.rows()
        )
        val terms = activity.findViewById<TextView>(R.id.terms)
        (terms.text as Spanned).getSpans(0, terms.length(), ClickableSpan::class.java).forEach { it.onClick(terms) }
        val links = List(2) { shadowOf(activity).nextStartedActivity }
        assertEquals(List(2) { PaymentWebViewActivity::class.java.name }, links.map { it.component!!.className })
        assertTrue(links.all { it.getStringExtra(PaymentWebViewActivity.INTENT_PARAMS_URL)!!.startsWith("https://") })
        // Close gives a single Cancel result and finishes the page.
        activity.findViewById<View>(R.id.close).performClick()
        waitUntil { results.isNotEmpty() }
        assertTrue(results.single() is CheckoutResult.Cancel)
        assertTrue(activity.isFinishing)

        // no terms in the CN region
        TapTapSdk.init(host, TapTapSdkOptions("client-1", "token", 0, null, false))
        assertFalse(open(trade()).shown(R.id.terms))
    }

    @Test fun payDimmedAndToastWithoutAnAvailableMethod() {
        // The replaced checkout info has one method, and it is not activated.
        backend.route("/checkout/v1/checkout-info") { _, _ ->
            Json.parseToJsonElement("""{"methods": [{"method": "generic", "provider": "generic", "activated": false}]}""")
        }
        val activity = open(trade())
        waitUntil { activity.list().adapter!!.itemCount > 0 }
        assertEquals(listOf("100 Gems $0.99", "generic"), activity.rows())
        val pay = activity.findViewById<View>(R.id.pay)
        // With no usable method, pay is dimmed to half alpha and disabled. A click still shows a
        // toast but starts nothing and reports nothing.
        assertTrue(pay.alpha == .5f && !pay.isEnabled)
        pay.performClick()
        val toast = activity.getString(R.string.tc_page_purchase_select_a_payment_method)
        assertEquals(toast, ShadowToast.getTextOfLatestToast())
        assertTrue(results.isEmpty() && shadowOf(activity).nextStartedActivity == null)
    }

    @Test fun failedLoadsAndMissingParams() {
        // the backend unreachable: retry, and no result
        System.setProperty("payment.server.url", "http://127.0.0.1:1")
        val activity = open(trade())
        // Port 1 refuses connections, so the load fails and the retry view appears instead of a
        // result.
        waitUntil { activity.shown(R.id.retry) }
        // The URL is restored before the retry click, so the second load succeeds and the retry
        // view goes away.
        System.setProperty("payment.server.url", backend.url)
        activity.findViewById<View>(R.id.retry).performClick()
        waitUntil { activity.list().adapter!!.itemCount > 0 }
        assertTrue(results.isEmpty() && !activity.shown(R.id.retry))

        // the backend refuses the trade: the failure is the result
        open("unknown")
        waitUntil { results.isNotEmpty() }
        // removeAt(0) empties results, so the next check sees only the missing-params result.
        assertEquals(TapPaymentResponseCode.ERROR, (results.removeAt(0) as CheckoutResult.Failed).code)

        // Building PaymentActivity without an intent leaves it without params. With the callback
        // set directly, it reports ILLEGAL_ARGUMENT.
        TapTapCheckOut.checkOutCallback = callback
        Robolectric.buildActivity(PaymentActivity::class.java).setup()
        waitUntil { results.isNotEmpty() }
        assertEquals(TapPaymentResponseCode.ILLEGAL_ARGUMENT, (results.single() as CheckoutResult.Failed).code)
    }

    @Test fun payPageSucceedsOnlyOnceTheTradeIsPaid() {
        val id = trade()
        val activity = open(id)
        pay(activity, GenericPayment.RESULT_URL)
        // After the return link, the backend records generic as the trade's method while the page
        // shows progress during confirmation.
        waitUntil { backend.trade(id).method == "generic" && activity.shown(R.id.progress_group) }
        activity.onBackPressedDispatcher.onBackPressed()
        // Back during confirmation neither finishes the page nor reports a result.
        assertTrue(results.isEmpty() && !activity.isFinishing)
        // Once the trade is paid, the page's ongoing confirmation succeeds.
        backend.markPaid(id)
        waitUntil { results.isNotEmpty() }
        assertEquals(id, (results.single() as CheckoutResult.Succeed).tapTapTransaction.transactionId)
        assertTrue(activity.shown(R.id.succeed_group))
        assertEquals(id, RecordingDBService.purchases.last().transactionId)
        // The page finishes by itself after showing success.
        waitUntil { activity.isFinishing }

        // never paid: the confirm times out
        results.clear()
        val unpaid = open(trade())
        pay(unpaid, GenericPayment.RESULT_URL)
        waitUntil { results.isNotEmpty() }
        val failed = results.single() as CheckoutResult.Failed
        assertEquals(TapPaymentResponseCode.ERROR, failed.code)
        // The error group shows the same message as the Failed result.
        assertTrue(unpaid.shown(R.id.error_group))
        assertEquals(failed.message, unpaid.findViewById<TextView>(R.id.error_text).text.toString())
        unpaid.findViewById<View>(R.id.got_it).performClick()
        assertTrue(unpaid.isFinishing)
    }

    @Test fun payPageKeepsItsFinalStateWhenRecreated() {
        // The pay route throws, so the pay click fails before any provider page is started.
        backend.route("/checkout/v1/pay") { _, _ -> throw BackendError("trade_error", "refused") }
        val page = launch(trade())
        waitUntil { page.get().list().adapter!!.itemCount > 0 }
        page.get().findViewById<View>(R.id.pay).performClick()
        waitUntil { results.isNotEmpty() }
        val error = page.get().findViewById<TextView>(R.id.error_text).text.toString()
        // recreate rebuilds the activity. The error group and its text come back without the
        // progress group, and back then finishes without a second result.
        val activity = page.recreate().get()
        shadowOf(Looper.getMainLooper()).idle()
        assertTrue(activity.shown(R.id.error_group) && !activity.shown(R.id.progress_group))
        assertEquals(error, activity.findViewById<TextView>(R.id.error_text).text.toString())
        activity.onBackPressedDispatcher.onBackPressed()
        assertTrue(activity.isFinishing && results.size == 1)
    }

    @Test fun confirmDialogWhenTheProviderCannotTell() {
        // back from the browser without the return link: the user cancels, the backend cancels the trade
        val canceled = trade()
        pay(open(canceled), null)
        // Without the return link the provider cannot tell the outcome, so a confirm dialog asks
        // the user.
        waitUntil { ShadowDialog.getLatestDialog()?.isShowing == true }
        ShadowDialog.getLatestDialog().findViewById<View>(R.id.cancel).performClick()
        waitUntil { results.isNotEmpty() }
        assertTrue(results.removeAt(0) is CheckoutResult.Cancel)
        // Cancel in the dialog gives a Cancel result, and the backend marks the trade canceled.
        assertEquals("canceled", backend.trade(canceled).status)

        // the user says it is paid, and the backend agrees
        val paid = trade()
        val activity = open(paid)
        pay(activity, null)
        // ShadowDialog counts every dialog shown in the test, so 2 means this payment's dialog has
        // appeared after the first one.
        waitUntil { ShadowDialog.getShownDialogs().size == 2 }
        // The trade is paid before confirm is clicked, so the confirmation check finds it paid and
        // reports Succeed.
        backend.markPaid(paid)
        ShadowDialog.getLatestDialog().findViewById<View>(R.id.confirm).performClick()
        waitUntil { results.isNotEmpty() }
        assertEquals(paid, (results.single() as CheckoutResult.Succeed).tapTapTransaction.transactionId)

        // no transaction id: a failure without a dialog
        val result = runBlocking {
            ConfirmPaymentManager().confirmPaid(activity, ConfirmPaymentManager.Params(null, null, "", null))
        }
        assertEquals(ErrorCode.PAYMENT_FAILED, (result.exceptionOrNull() as PaymentException).code)
        // The count stays at 2, so the manager failed without showing a third dialog.
        assertEquals(2, ShadowDialog.getShownDialogs().size)
    }
}
