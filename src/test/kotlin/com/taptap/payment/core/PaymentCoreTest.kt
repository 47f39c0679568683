package com.taptap.payment.core

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.os.Looper
import com.taptap.payment.core.api.bean.TapTapQueryInfoRequestBean
import com.taptap.payment.core.initializer.TapPaymentCoreStarter
import com.taptap.payment.core.net.bean.CreateTradeRequestBean
import com.taptap.payment.core.net.impl.PaymentNetProxy
import com.taptap.payment.core.payments.GenericActivity
import com.taptap.payment.core.payments.GenericPayment
import com.taptap.payment.core.payments.genericResultCallback
import com.taptap.payment.core.payments.setGenericResultCallback
import com.taptap.payment.protocol.R
import com.taptap.payment.protocol.bean.PaymentBusinessType
import com.taptap.payment.protocol.bean.PaymentMethodBean
import com.taptap.payment.protocol.bean.ProcessPaymentParamsBean
import com.taptap.payment.protocol.bean.ProviderParamsBean
import com.taptap.payment.protocol.bean.TapTapPriceBean
import com.taptap.payment.protocol.bean.TapTapTransaction
import com.taptap.payment.protocol.error.ErrorCode
import com.taptap.payment.protocol.error.PaymentException
import com.taptap.sdk.core.TapTapSdk
import com.taptap.sdk.core.TapTapSdkOptions
import com.taptap.sdk.kit.internal.json.TapJson
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.ExperimentalCoroutinesApi
import kotlinx.coroutines.async
import kotlinx.coroutines.delay
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.decodeFromJsonElement
import kotlinx.serialization.json.put
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import standin.backend.BackendError
import standin.backend.PaymentBackend

@RunWith(RobolectricTestRunner::class)
class PaymentCoreTest {
    private val backend = PaymentBackend().start()
    private val host = Robolectric.buildActivity(Activity::class.java).setup().get()
    /**
     * GenericPayment's failures carry this localized text as their message.
     */
    private val failedText = RuntimeEnvironment.getApplication().getString(R.string.page_purchase_on_payment_failed)
    /** GenericActivity reports to one callback per process: the provider registry's GenericPayment, kept
     *  across test classes, gets it back from the ones made here. */
    private val registryCallback = genericResultCallback

    @Before fun init() {
        System.setProperty("payment.server.url", backend.url)
        TapTapSdk.init(host, TapTapSdkOptions("client-1", "token", 1, null, false))
    }

    @After fun stop() {
        backend.stop()
        // The callback is restored only when one existed before; new GenericPayment instances here
        // replace it.
        registryCallback?.let(::setGenericResultCallback)
    }

    private fun code(result: Result<*>) = (result.exceptionOrNull() as PaymentException).code

    @Test fun sdkInitRunsCoreInitializer() = runBlocking {
        val deviceId = TapPaymentCoreStarter.deviceID
        assertEquals("client-1", TapPaymentCoreStarter.clientID)
        assertEquals(host.packageName, TapPaymentCoreStarter.packageName)
        assertTrue(deviceId.isNotEmpty() && TapPaymentCoreStarter.tapOpenlog != null)
        TapTapSdk.init(host, TapTapSdkOptions("client-2", "token", 1, null, false))
        // A second init with another client id keeps the first device id.
        assertEquals(deviceId, TapPaymentCoreStarter.deviceID)
        // The backend config lists generic under the generic method key.
        assertEquals(listOf("generic"), PaymentNetProxy.getPaymentConfig().getOrThrow().methods["generic"])
    }

    @Test fun networkApiAgainstBackend() = runBlocking {
        val price = TapTapPriceBean(9900, "USD", "$0.99")
        // createTrade returns the reference id and price it was given.
        val trade = PaymentNetProxy.createTrade(
            CreateTradeRequestBean("m1", "ref-1", PaymentBusinessType.IAP, "generic", null, price)
        ).getOrThrow()
        val id = trade.transactionId
        assertEquals("ref-1" to price, trade.referenceOrderId to trade.price)
        val info = PaymentNetProxy.queryPayInfo(TapTapQueryInfoRequestBean(id, "generic")).getOrThrow()
        // The provider params decode as Generic, with a URL to the backend's pay page for this
        // transaction.
        val generic = TapJson.json.decodeFromJsonElement<ProviderParamsBean.Generic>(info.providerParams!!)
        assertEquals("${backend.url}/pay-page/generic?transaction=$id", generic.url)
        val params = PaymentNetProxy.getProviderParams().getOrThrow().list
        assertEquals("pk_test_standin", params.first { it.provider == "stripe" }.params.publishableKey)
        // authorize passes the nonce to the backend, which stores it on the trade.
        assertEquals(id, PaymentNetProxy.authorize(id, "nonce-1").getOrThrow().transactionId)
        assertEquals("nonce-1", backend.trade(id).nonce)

        // unpaid: polled until the total timeout; paid while polling: the transaction
        assertEquals(ErrorCode.ORDER_VERIFY_ERROR, code(PaymentNetProxy.confirmPaid(null, id, null, 1500)))
        // This confirms by reference only, on the IO dispatcher with a 10 s budget. The trade is
        // marked paid after 1.5 s, so a later poll returns it.
        val confirm = async(Dispatchers.IO) { PaymentNetProxy.confirmPaid(null, null, "ref-1", 10_000) }
        delay(1500)
        backend.markPaid(id)
        assertEquals(id, confirm.await().getOrThrow().transactionId)
        // Without a transaction id or a reference, confirm fails at once with
        // PAYMENT_PARAMS_ERROR.
        assertEquals(ErrorCode.PAYMENT_PARAMS_ERROR, code(PaymentNetProxy.confirmPaid("m1", null, null, 1000)))
        assertEquals(id, PaymentNetProxy.refund("m1", id, "ref-1").getOrThrow().transactionId)
        assertEquals("refunded", backend.trade(id).status)
        val other = backend.createTrade("ref-2", JsonNull).transactionId
        assertEquals(other, PaymentNetProxy.cancel(null, other, "").getOrThrow().transactionId)
        assertEquals("canceled", backend.trade(other).status)
    }

    @Test fun errorBodiesMappedToCodes() = runBlocking {
        val unpaid = backend.createTrade("ref", JsonNull).transactionId
        // Refunding an unpaid trade gives ORDER_NOT_APPROVED, with the backend's message passed
        // through.
        val refused = PaymentNetProxy.refund(null, unpaid, null).exceptionOrNull() as PaymentException
        assertEquals(ErrorCode.ORDER_NOT_APPROVED to "not paid", refused.code to refused.message)
        // An unknown trade gives INTERNAL_SERVER_ERROR.
        assertEquals(ErrorCode.INTERNAL_SERVER_ERROR, code(PaymentNetProxy.cancel(null, "unknown", null)))
        for ((error, expected) in listOf(
            buildJsonObject { put("error", "business_code_error"); put("code", 42) } to ErrorCode.NETWORK_ERROR,
            buildJsonObject { put("error", "invalid_time") } to ErrorCode.TIME_NOT_SYNC,
            buildJsonObject { put("error", "access_denied") } to ErrorCode.NOT_LOGIN,
            null to ErrorCode.INTERNAL_SERVER_ERROR,
        )) {
            // Each round replaces the params route. business_code_error maps to NETWORK_ERROR,
            // invalid_time to TIME_NOT_SYNC, access_denied to NOT_LOGIN, and no body to
            // INTERNAL_SERVER_ERROR.
            backend.route("/checkout/v1/params") { _, _ -> throw BackendError(error) }
            assertEquals(expected, code(PaymentNetProxy.getProviderParams()))
        }
    }

    /** Runs the generic provider from processPayment to the return [link]; the activity is left finished. */
    @OptIn(ExperimentalCoroutinesApi::class)
    private fun payGeneric(transactionId: String, type: PaymentMethodBean.Type?, link: (String) -> String): Result<TapTapTransaction> {
        // register comes before preparePayment, so the payment has the host when it starts the
        // page.
        val payment = GenericPayment().apply { register(host); preparePayment() }
        val info = runBlocking {
            PaymentNetProxy.queryPayInfo(TapTapQueryInfoRequestBean(transactionId, "generic"))
        }.getOrThrow()
        val pay = CoroutineScope(Dispatchers.Main).async {
            payment.processPayment(TapTapTransaction(transactionId), ProcessPaymentParamsBean(info.providerParams, "generic", type))
        }
        // Idling lets processPayment start GenericActivity, whose intent the host then holds.
        shadowOf(Looper.getMainLooper()).idle()
        val controller = Robolectric.buildActivity(GenericActivity::class.java, shadowOf(host).nextStartedActivity).setup()
        val browser = shadowOf(controller.get()).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW to "${backend.url}/pay-page/generic?transaction=$transactionId", browser.action to browser.dataString)
        // as the OS does: the page is paused under the browser, the return link arrives, the page resumes
        controller.pause().newIntent(Intent(Intent.ACTION_VIEW, Uri.parse(link(GenericPayment.RESULT_URL)))).resume()
        // A 20 s wall-clock limit. The looper is idled every 10 ms so the confirmation's
        // main-thread steps run.
        val deadline = System.currentTimeMillis() + 20_000
        while (!pay.isCompleted && System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(10)
        }
        assertTrue(controller.get().isFinishing)
        return pay.getCompleted()
    }

    @Test fun genericProviderAuthorizesAutoDebitAdd() {
        // The return link is a custom scheme built from the host's package name.
        assertEquals("com.taptap.payment://${host.packageName}/generic/result", GenericPayment.RESULT_URL)
        val id = backend.createTrade("ref", JsonNull).transactionId
        // The auth_code query parameter becomes the trade's nonce.
        val result = payGeneric(id, PaymentMethodBean.Type.AUTO_DEBIT_ADD) { "$it?auth_code=ac-1" }
        assertEquals(id, result.getOrThrow().transactionId)
        assertEquals("ac-1", backend.trade(id).nonce)
    }

    @Test fun genericProviderFailures() {
        val id = backend.createTrade("ref", JsonNull).transactionId
        // Without a type, a bare return link succeeds and no nonce is stored.
        assertEquals(id, payGeneric(id, null) { it }.getOrThrow().transactionId)
        assertNull(backend.trade(id).nonce)
        // Each of these fails AUTO_DEBIT_ADD with the failed text: a link to another host, an
        // error parameter, or authCode in place of auth_code.
        for (link in listOf<(String) -> String>(
            { "com.taptap.payment://elsewhere/generic/result" },
            { "$it?error=USER_REJECTED" },
            { "$it?authCode=ac-1" },
        )) {
            val error = payGeneric(id, PaymentMethodBean.Type.AUTO_DEBIT_ADD, link).exceptionOrNull() as PaymentException
            assertEquals(ErrorCode.PAYMENT_FAILED to failedText, error.code to error.message)
        }
        // A denied authorize call surfaces as NOT_LOGIN instead of the generic failure.
        backend.route("/checkout/v1/authorize") { _, _ -> throw BackendError("access_denied", "signed out") }
        val denied = payGeneric(id, PaymentMethodBean.Type.AUTO_DEBIT_ADD) { "$it?auth_code=ac-2" }
        assertEquals(ErrorCode.NOT_LOGIN, code(denied))

        // checkParams, in its order: no activity, no params, provider error, no URL
        val payment = GenericPayment()
        // No looper run is needed, because each case fails before any activity is started.
        fun process(params: String?) = runBlocking {
            payment.processPayment(
                TapTapTransaction(id),
                ProcessPaymentParamsBean(params?.let { TapJson.json.parseToJsonElement(it) }, "generic", null)
            ).exceptionOrNull() as PaymentException
        }
        // Unregistered, the context check fails first even though a URL is present.
        assertEquals("Generic context is null", process("""{"url":"u"}""").message)
        payment.register(host)
        assertEquals(ErrorCode.PAYMENT_PARAMS_ERROR, process(null).code)
        // An error field in the params fails with the same text as a failed return link.
        assertEquals(ErrorCode.PAYMENT_FAILED to failedText, process("""{"error":"X"}""").let { it.code to it.message })
        assertEquals("Generic open_url is null", process("{}").message)
    }
}
