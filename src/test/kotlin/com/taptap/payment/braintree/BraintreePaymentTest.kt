package com.taptap.payment.braintree

import android.app.Activity
import android.content.Context
import android.content.ContextWrapper
import android.content.Intent
import android.net.Uri
import android.os.Looper
import android.os.Parcel
import android.os.SystemClock
import android.util.Base64
import android.view.View
import com.braintreepayments.api.PayPalAccountNonce
import com.braintreepayments.api.UserCanceledException
import com.taptap.payment.protocol.bean.PaymentMethodBean.Type
import com.taptap.payment.protocol.bean.ProcessPaymentParamsBean
import com.taptap.payment.protocol.bean.ProviderParamsListBean.ProviderParamsBean.Params
import com.taptap.payment.protocol.bean.TapTapTransaction
import com.taptap.payment.protocol.error.ErrorCode.*
import com.taptap.payment.protocol.error.PaymentException
import com.taptap.sdk.core.TapTapSdk
import com.taptap.sdk.core.TapTapSdkOptions
import java.net.ServerSocket
import java.time.Duration
import kotlinx.coroutines.*
import kotlinx.serialization.json.*
import org.junit.After
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import standin.backend.PaymentBackend

/** A host app whose package name has upper-case letters. */
class UpperCaseHost : Activity() {
    /**
     * Only the package name changes; the wrapped real context handles everything else.
     * webPageForUpperCasePackage shows this host is sent to BraintreeWebActivity instead of
     * BraintreeActivity.
     */
    override fun getApplicationContext(): Context = object : ContextWrapper(super.getApplicationContext()) {
        override fun getPackageName() = "com.Example.Game"
    }
}

@RunWith(RobolectricTestRunner::class)
class BraintreePaymentTest {
    private val backend = PaymentBackend().start().also { System.setProperty("payment.server.url", it.url) }
    private val host = Robolectric.buildActivity(Activity::class.java).setup().get()
        .also { TapTapSdk.init(it, TapTapSdkOptions("client-1", "token", 1, null, false)) }
    /**
     * JUnit creates a new instance for each test method, so every test gets a new trade; several
     * payments in one test reuse it.
     */
    private val id = backend.createTrade("ref", JsonNull).transactionId

    /** Takes connections and never answers: the SDK's configuration request hangs. */
    private val silent = ServerSocket(0)

    @After fun stop() {
        backend.stop()
        silent.close()
    }

    /** A client token whose configuration is on this machine at [port]; nothing answers on port 1. */
    private fun content(port: Int = silent.localPort) = JsonObject(mapOf("clientToken" to JsonPrimitive(Base64.encodeToString(
        """{"configUrl":"http://127.0.0.1:$port/config","authorizationFingerprint":"fp"}""".toByteArray(), Base64.NO_WRAP))))

    /** Runs the main looper, its clock following real time, until [pending] completes. */
    @OptIn(ExperimentalCoroutinesApi::class)
    private fun <T> await(pending: Deferred<T>): T {
        // At most 1000 rounds of 10 ms on the looper clock, about 10 s. The sleep gives network
        // threads real time to answer while the looper clock keeps pace.
        repeat(1000) {
            if (pending.isCompleted) return pending.getCompleted()
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10))
            Thread.sleep(10)
        }
        throw AssertionError("timed out")
    }

    /**
     * Every call makes a new BraintreePayment. It is registered only when on is non-null, so
     * pay(null, …) exercises the missing-context failure.
     */
    private fun pay(on: Activity?, content: JsonObject?, type: Type? = null) = BraintreePayment().let { payment ->
        on?.let { payment.register(it) }
        payment.preparePayment()
        // The idle right after async lets processPayment run up to its first suspension, so
        // callers can read nextStartedActivity at once.
        CoroutineScope(Dispatchers.Main).async {
            payment.processPayment(TapTapTransaction(id), ProcessPaymentParamsBean(content, "braintree", type))
        }.also { shadowOf(Looper.getMainLooper()).idle() }
    }

    private fun error(pending: Deferred<Result<TapTapTransaction>>) =
        (await(pending).exceptionOrNull() as PaymentException).let { it.code to it.message }

    /** The nonce the PayPal SDK hands over. */
    private fun nonce(value: String): PayPalAccountNonce = Parcel.obtain().run {
        writeString(value)
        writeByte(0)
        setDataPosition(0)
        PayPalAccountNonce.CREATOR.createFromParcel(this)
    }

    @Test fun deviceDataWaitsAtMostThreeSeconds() {
        // A failed collection ends the wait at once; a collector that never answers is waited for 3 s.
        for ((port, waited) in listOf(1 to false, silent.localPort to true)) {
            // Only the client token is set; getTradeCreationParams then attempts device data
            // collection, and in both cases its dataForCollector is null.
            val payment = BraintreePayment().apply { setParams(Params(clientToken = content(port)["clientToken"]!!.jsonPrimitive.content)) }
            val start = SystemClock.uptimeMillis()
            assertNull(await(CoroutineScope(Dispatchers.Main).async { payment.getTradeCreationParams() }).dataForCollector)
            // uptimeMillis is Robolectric's clock, advanced by await's idleFor. Port 1 finishes
            // well under 3000 ms, which gives false; the silent socket ends at the 3000 ms limit,
            // which gives true.
            assertEquals(waited, SystemClock.uptimeMillis() - start >= 3000)
        }
    }

    @Test fun nativePageAuthorizesNonceAndMapsCancel() {
        val pending = pay(host, content(), Type.AUTO_DEBIT_ADD)
        val started = shadowOf(host).nextStartedActivity
        // The native page gets the transaction id, the raw client token and the method type's name
        // as string extras.
        assertEquals(listOf(BraintreeActivity::class.java.name, id, content()["clientToken"]!!.jsonPrimitive.content, "AUTO_DEBIT_ADD"),
            listOf(started.component?.className, started.getStringExtra("order"), started.getStringExtra("token"), started.getStringExtra("methodType")))
        Robolectric.buildActivity(BraintreeActivity::class.java, started).setup().get().onPayPalSuccess(nonce("nonce-1"))
        assertEquals(id, await(pending).getOrThrow().transactionId)
        // The nonce handed to onPayPalSuccess reaches the backend as the trade's nonce before the
        // payment completes.
        assertEquals("nonce-1", backend.trade(id).nonce)

        // A cancel before the first pause is the browser switch starting; after it, the user's.
        val canceled = pay(host, content())
        val page = Robolectric.buildActivity(BraintreeActivity::class.java, shadowOf(host).nextStartedActivity).setup()
        page.get().onPayPalFailure(UserCanceledException("opening"))
        shadowOf(Looper.getMainLooper()).idle()
        // The payment is still active, so the cancel before any pause was ignored.
        assertTrue(canceled.isActive)
        page.pause().get().onPayPalFailure(UserCanceledException("closed"))
        assertEquals(PAYMENT_CANCEL, error(canceled).first)
    }

    @Test fun webPageForUpperCasePackage() {
        val upper = Robolectric.buildActivity(UpperCaseHost::class.java).setup().get()
        val pending = pay(upper, content())
        val started = shadowOf(upper).nextStartedActivity
        assertEquals(BraintreeWebActivity::class.java.name, started.component?.className)
        val web = Robolectric.buildActivity(BraintreeWebActivity::class.java, started).setup().get()
        fun views() = listOf(web.loadingView, web.refreshView, web.webView).map { it.visibility }
        // Before any approval URL, only the loading view shows; the refresh view and web view are
        // hidden.
        assertEquals(listOf(View.VISIBLE, View.INVISIBLE, View.INVISIBLE), views())
        // The SDK opens the approval page for a browser: it shows in the web view.
        web.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse("https://paypal.test/approve")))
        shadowOf(Looper.getMainLooper()).idle()
        // The ACTION_VIEW intent started from the web page is loaded into its own web view. The
        // loading view is then hidden and the web view shown.
        assertEquals("https://paypal.test/approve", shadowOf(web.webView).lastLoadedUrl)
        assertEquals(listOf(View.INVISIBLE, View.INVISIBLE, View.VISIBLE), views())
        web.onPayPalSuccess(nonce("nonce-2"))
        assertEquals(id, await(pending).getOrThrow().transactionId)
        assertEquals("nonce-2", backend.trade(id).nonce)

        val canceled = pay(upper, content())
        Robolectric.buildActivity(BraintreeWebActivity::class.java, shadowOf(upper).nextStartedActivity).setup().get()
            .onBackPressedDispatcher.onBackPressed()
        assertEquals(PAYMENT_CANCEL, error(canceled).first)
    }

    @Test fun failuresAreMapped() {
        // With null content, the AUTO_DEBIT type gets its own PAYMENT_FAILED message; without a
        // type, the same null content is a params error.
        assertEquals(PAYMENT_FAILED to "paypal AUTO DEBIT paid failed", error(pay(host, null, Type.AUTO_DEBIT)))
        assertEquals(PAYMENT_PARAMS_ERROR to "paypal CONTENT is null", error(pay(host, null)))
        // An insufficient_funds error in the content maps to the localized balance message instead
        // of a generic failure.
        assertEquals(PAYMENT_FAILED to host.getString(R.string.braintree_paypal_payment_error_balance_is_insufficient),
            error(pay(host, JsonObject(mapOf("error" to JsonPrimitive("insufficient_funds"))))))
        assertEquals(PAYMENT_FAILED to "paypal context is null", error(pay(null, content())))

        // The SDK's own failure (no configuration) on each page; and each page started without order and token.
        for (page in listOf(BraintreeActivity::class.java, BraintreeWebActivity::class.java, BraintreeCheckOutActivity::class.java)) {
            val failed = pay(host, content(1))
            // setClass sends the real intent, with its order and token, to each page in turn. The
            // SDK then fails to load its configuration from port 1.
            Robolectric.buildActivity(page, shadowOf(host).nextStartedActivity.setClass(host, page)).setup()
            assertEquals(PAYMENT_FAILED, error(failed).first)
            val missing = pay(host, content(1))
            // The started intent is taken and dropped. The page is built from an empty intent, so
            // the order and token check fails.
            shadowOf(host).nextStartedActivity
            Robolectric.buildActivity(page, Intent(host, page)).setup()
            assertEquals(PAYMENT_FAILED to "order or token is null", error(missing))
        }
    }
}
