/*
 * Gives each test a freshly started backend, a resumed host activity and an initialized SDK, and
 * stops the backend afterwards. start() pays a new trade as the pay page does and returns its id
 * with the pending result. done() waits for that result. failure() calls processPayment directly
 * to read its error.
 */
package com.taptap.payment.alipay

import android.app.Activity
import android.os.Looper
import com.taptap.payment.core.api.bean.TapTapQueryInfoRequestBean
import com.taptap.payment.core.net.impl.PaymentNetProxy
import com.taptap.payment.protocol.IPayment
import com.taptap.payment.protocol.bean.PaymentMethodBean
import com.taptap.payment.protocol.bean.ProcessPaymentParamsBean
import com.taptap.payment.protocol.bean.TapTapTransaction
import com.taptap.payment.protocol.error.PaymentException
import com.taptap.sdk.core.TapTapSdk
import com.taptap.sdk.core.TapTapSdkOptions
import com.taptap.sdk.kit.internal.json.TapJson
import java.time.Duration
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.JsonNull
import org.junit.After
import org.junit.Assert.fail
import org.junit.Before
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import standin.backend.PaymentBackend

/** The Alipay+, Alipay CN and WeChat tests' ground: the backend stand-in, a host activity, the SDK init. */
@RunWith(RobolectricTestRunner::class)
abstract class ProviderTest {
    val backend = PaymentBackend().start()
    val hostController = Robolectric.buildActivity(Activity::class.java).setup()
    val host: Activity = hostController.get()

    @Before fun init() {
        System.setProperty("payment.server.url", backend.url)
        TapTapSdk.init(host, TapTapSdkOptions("client-1", "token", 1, null, false))
    }

    @After fun stop() = backend.stop()

    fun waitUntil(done: () -> Boolean) {
        // Up to 300 rounds of 100 ms looper time plus 20 ms real sleep, about 30 s of clock and 6
        // s of waiting, before failing; the sleep lets background work such as the backend's
        // replies progress.
        repeat(300) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
            if (done()) return
            Thread.sleep(20)
        }
        fail("timed out")
    }

    /** Pays a new trade as the pay page does: the backend's pay info for [method], then processPayment. */
    fun start(payment: IPayment, method: String, type: PaymentMethodBean.Type? = null): Pair<String, Deferred<Result<TapTapTransaction>>> {
        val id = backend.createTrade("ref", JsonNull).transactionId
        payment.register(host)
        payment.preparePayment()
        val info = runBlocking { PaymentNetProxy.queryPayInfo(TapTapQueryInfoRequestBean(id, method)) }.getOrThrow()
        // processPayment runs on the main dispatcher, so it only advances as the main looper is
        // idled; idling once lets it start and open its page.
        val pay = CoroutineScope(Dispatchers.Main).async {
            payment.processPayment(TapTapTransaction(id), ProcessPaymentParamsBean(info.providerParams, method, type))
        }
        shadowOf(Looper.getMainLooper()).idle()
        return id to pay
    }

    /**
     * Waits through waitUntil rather than blocking, since the deferred needs the main looper to
     * run; await then returns at once.
     */
    fun <T> Deferred<T>.done(): T {
        waitUntil { isCompleted }
        return runBlocking { await() }
    }

    /** processPayment's failure (code to message) with the provider params [params]. */
    fun failure(payment: IPayment, method: String, params: String?) = runBlocking {
        val json = params?.let { TapJson.json.parseToJsonElement(it) }
        // The payment here was never registered, so it has no context, which the Alipay+
        // missing-params checks depend on.
        val error = payment.processPayment(TapTapTransaction("tx"), ProcessPaymentParamsBean(json, method, null)).exceptionOrNull()
        (error as PaymentException).let { it.code to it.message }
    }
}
