/*
 * Drives BridgePaymentServiceImpl, whose callbacks carry JSON strings, end to end against an
 * in-process PaymentBackend under Robolectric. Every callback string is parsed into results, and
 * helpers run one bridge call and pump the main looper until an answer arrives. A purchase goes
 * retrieveProducts, then purchase, then the started PaymentActivity, then GenericActivity
 * returning with RESULT_URL. The backend's markPaid decides whether that checkout ends paid. The
 * server URL is switched through a system property, so the same bridge sees a reachable or
 * unreachable server.
 */
package com.taptap.payment.sdk.unity

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.os.Looper
import android.view.View
import androidx.recyclerview.widget.RecyclerView
import com.taptap.payment.checkout.R
import com.taptap.payment.checkout.api.bean.TapTapCheckOutParams
import com.taptap.payment.checkout.page.PaymentActivity
import com.taptap.payment.core.initializer.TapPaymentCoreStarter
import com.taptap.payment.core.payments.GenericActivity
import com.taptap.payment.core.payments.GenericPayment
import com.taptap.payment.protocol.config.TapPaymentConfig
import com.taptap.sdk.kit.internal.TapTapKit
import com.taptap.sdk.kit.internal.http.TapHttp
import java.time.Duration
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import standin.backend.PaymentBackend

@RunWith(RobolectricTestRunner::class)
class BridgePaymentServiceTest {

    /**
     * JUnit builds a new instance per test, so each test starts its own backend and tearDown stops
     * it.
     */
    private val backend = PaymentBackend().start()
    private val bridge = BridgePaymentServiceImpl()
    private val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
    private val results = mutableListOf<JSONObject>()
    /**
     * Collects callbacks in arrival order; result() expects exactly one per call.
     */
    private val callback: (String) -> Unit = { results += JSONObject(it) }

    @Before
    fun setUp() {
        serverUp(true)
        bridge.initSDK(activity, "client", "token", null)
    }

    @After
    fun tearDown() = backend.stop()

    /**
     * Nothing in the test listens on local port 1, so while down every request fails, which the
     * bridge reports as code 6.
     */
    private fun serverUp(up: Boolean) =
        System.setProperty(TapHttp.SERVER_URL_PROPERTY, if (up) backend.url else "http://127.0.0.1:1")

    /** Runs the main looper, its clock following real time, until [done]. */
    private fun waitUntil(done: () -> Boolean) {
        // Up to 300 rounds of 100 ms looper time plus 20 ms of real sleep, which lets background
        // HTTP work progress between rounds.
        repeat(300) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
            if (done()) return
            Thread.sleep(20)
        }
        throw AssertionError("timed out")
    }

    private fun result(call: () -> Unit): JSONObject {
        // Clearing first keeps answers from earlier steps from counting; single() then fails if
        // the bridge answered twice.
        results.clear()
        call()
        waitUntil { results.isNotEmpty() }
        return results.single()
    }

    /**
     * The unfinished purchases as JSON array text, so tests can check whether an order id is in
     * it.
     */
    private fun unfinished() = result { bridge.restorePurchase(callback) }.getJSONArray("data").toString()

    /** Purchases [productId] up to the checkout page, which it returns with the checkout's transaction id. */
    private fun openCheckout(productId: String): Pair<PaymentActivity, String> {
        // Purchase needs the product to have been retrieved first; the retrieve answer is then
        // dropped.
        result { bridge.retrieveProducts(arrayOf(productId), callback) }
        results.clear()
        bridge.purchase(activity, productId, "account", callback)
        waitUntil { shadowOf(activity).peekNextStartedActivity() != null }
        val intent = shadowOf(activity).nextStartedActivity
        // The transaction id is read from the checkout params so the test can mark that trade paid
        // at the backend.
        val transactionId = intent.getParcelableExtra<TapTapCheckOutParams>("checkout_params")!!.transactionId!!
        return Robolectric.buildActivity(PaymentActivity::class.java, intent).setup().get() to transactionId
    }

    /** Pays with the generic provider: the browser covers its activity, then returns with the result link. */
    private fun pay(page: PaymentActivity) {
        // the pay button is enabled before the methods arrive; a tap then only asks for a method
        waitUntil { (page.findViewById<RecyclerView>(R.id.payment_details).adapter?.itemCount ?: 0) > 0 }
        page.findViewById<View>(R.id.pay).performClick()
        waitUntil { shadowOf(page).peekNextStartedActivity() != null }
        // Pausing, then delivering the result link through newIntent, then resuming imitates
        // coming back from the browser.
        Robolectric.buildActivity(GenericActivity::class.java, shadowOf(page).nextStartedActivity).setup().pause()
            .newIntent(Intent(Intent.ACTION_VIEW, Uri.parse(GenericPayment.RESULT_URL))).resume()
    }

    @Test
    fun initSdkRunsTheCoreInitOnlyOnGoodArguments() {
        bridge.initSDK(activity, "client-1", "token", """{"regionCode":0,"enableLog":true,"isRNDMode":true}""")
        assertEquals("client-1", TapPaymentCoreStarter.clientID)
        assertTrue(TapTapKit.isRND() && TapPaymentConfig.enableLog)
        // bad JSON gives the defaults; bad arguments are only logged
        bridge.initSDK(null, "client-2", "token", "{bad")
        bridge.initSDK(activity, "", "token", null)
        bridge.initSDK(activity, "client-3", "", null)
        // None of the later calls replaced client-1.
        assertEquals("client-1", TapPaymentCoreStarter.clientID)
        assertFalse(TapTapKit.isRND() || TapPaymentConfig.enableLog)
    }

    @Test
    fun retrieveProductsDropsBlankIdsAndNamesUnavailableOnes() {
        // " " and "" are dropped; "nope" is returned but named in msg as unavailable.
        val ok = result { bridge.retrieveProducts(arrayOf("gems_100", " ", "", "nope"), callback) }
        assertEquals(0, ok.getInt("code"))
        assertEquals("success + unavailableProductIds: [nope]", ok.getString("msg"))
        assertEquals(1, ok.getJSONArray("data").length())
        assertEquals("100 Gems", ok.getJSONArray("data").getJSONObject(0).getString("name"))

        // With only blank ids nothing is left to ask for, giving code 5.
        assertEquals(5, result { bridge.retrieveProducts(arrayOf(" "), callback) }.getInt("code"))
        serverUp(false)
        val down = result { bridge.retrieveProducts(arrayOf("gems_100"), callback) }
        // Server down gives code 6, with the requested ids at the end of msg.
        assertEquals(6, down.getInt("code"))
        assertTrue(down.getString("msg").endsWith("[gems_100]"))
        // A null callback must not throw.
        bridge.retrieveProducts(arrayOf("gems_100"), null)
    }

    @Test
    fun purchaseNeedsARetrievedProductAndAnActivity() {
        // No retrieveProducts yet gives code 4; then a missing activity or product id also gives
        // 4.
        assertEquals(4, result { bridge.purchase(activity, "gems_100", null, callback) }.getInt("code"))
        result { bridge.retrieveProducts(arrayOf("gems_100"), callback) }
        assertEquals(4, result { bridge.purchase(null, "gems_100", null, callback) }.getInt("code"))
        assertEquals(4, result { bridge.purchase(activity, null, null, callback) }.getInt("code"))
    }

    @Test
    fun paidPurchaseGivesTheReceiptAndStaysCachedUntilFinished() {
        val (page, transactionId) = openCheckout("gems_100")
        // Marked paid before paying, so the return link finds the trade paid.
        backend.markPaid(transactionId)
        pay(page)
        waitUntil { results.isNotEmpty() }
        val receipt = results.single().getJSONObject("data")
        assertEquals(0, results.single().getInt("code"))
        assertEquals("gems_100", receipt.getString("productId"))
        val orderId = receipt.getString("orderId")
        assertTrue(receipt.getString("purchaseToken").isNotEmpty() && unfinished().contains(orderId))

        // a failed finish keeps the purchase, so it can be finished later
        serverUp(false)
        bridge.finishTransaction(orderId)
        // Five rounds give the failing finish time to end before the server comes back;
        // finishTransaction has no callback to wait on.
        repeat(5) { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100)); Thread.sleep(50) }
        serverUp(true)
        bridge.finishTransaction(orderId)
        // unfinished() runs result(), which pumps the looper, so the loop both polls and lets the
        // second finish go through.
        waitUntil { !unfinished().contains(orderId) }
    }

    @Test
    fun canceledOrUnpaidPurchaseGivesItsCode() {
        val (canceled, _) = openCheckout("gems_100")
        // Close is clicked only once the page has loaded and enabled pay.
        waitUntil { canceled.findViewById<View>(R.id.pay).isEnabled }
        canceled.findViewById<View>(R.id.close).performClick()
        waitUntil { results.isNotEmpty() }
        // Code 1 is the user cancel.
        assertEquals(1, results.single().getInt("code"))

        // gems_500 is never marked paid, so the return link finds it unpaid: code 6 and an empty
        // orderId.
        pay(openCheckout("gems_500").first)
        waitUntil { results.isNotEmpty() }
        assertEquals(6, results.single().getInt("code"))
        assertEquals("", results.single().getJSONObject("data").getString("orderId"))
    }

    @Test
    fun restoredPurchasesCanBeFinished() {
        // The page is never used; markPaid alone is enough for restorePurchase to list the trade.
        val (_, transactionId) = openCheckout("no_ads")
        backend.markPaid(transactionId)
        val restored = result { bridge.restorePurchase(callback) }.getJSONArray("data")
        assertEquals(1, restored.length())
        val orderId = restored.getJSONObject(0).getString("orderId")
        bridge.finishTransaction(orderId)
        waitUntil { unfinished() == "[]" }
    }
}
