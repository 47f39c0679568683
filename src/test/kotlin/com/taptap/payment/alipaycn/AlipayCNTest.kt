/*
 * Tests the Alipay CN provider through the start and failure helpers inherited from ProviderTest,
 * covering the app method, the H5 method and the parameter checks. The app method passes the order
 * string to AlipayCNNativeActivity in an intent extra, and resultError turns the Alipay SDK's
 * status map into an error. The H5 method opens AlipayCNWebActivity on the backend's pay page. The
 * payment then completes with the same transaction once the user leaves.
 */
package com.taptap.payment.alipaycn

import android.view.ViewGroup
import android.webkit.WebView
import com.taptap.payment.alipay.ProviderTest
import com.taptap.payment.protocol.error.ErrorCode
import com.taptap.payment.protocol.error.PaymentException
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowSystemClock

class AlipayCNTest : ProviderTest() {

    @Test fun appPayRunsAlipaysPayTaskAndMapsItsStatus() {
        // The expected extra is built from the id that start returns, so the order string is tied
        // to this payment's trade.
        val (id, pay) = start(AlipayCNPayment(), "alipay_cn_app")
        val started = shadowOf(host).nextStartedActivity
        assertEquals("out_trade_no=$id&total_amount=0.99", started.getStringExtra("order_app_pay_order_info"))
        ShadowSystemClock.advanceBy(Duration.ofSeconds(10)) // past the SDK's guard against repeated calls
        Robolectric.buildActivity(AlipayCNNativeActivity::class.java, started).setup()
        // no Alipay app nor server here: the SDK answers with a failure status
        assertEquals(ErrorCode.PAYMENT_FAILED, (pay.done().exceptionOrNull() as PaymentException).code)
        // Status 9000 gives no error, so it counts as success; 6001 becomes PAYMENT_CANCEL, with
        // the memo as the message.
        assertNull(AlipayCNNativeActivity.resultError(mapOf("resultStatus" to "9000")))
        val canceled = AlipayCNNativeActivity.resultError(mapOf("resultStatus" to "6001", "memo" to "m"))
        assertEquals(ErrorCode.PAYMENT_CANCEL to "m", (canceled as PaymentException).let { it.code to it.message })
    }

    @Test fun h5PayLoadsTheOrderUrlAndEndsWhenTheUserLeaves() {
        val (id, pay) = start(AlipayCNPayment(), "alipay_cn_wap")
        val web = Robolectric.buildActivity(AlipayCNWebActivity::class.java, shadowOf(host).nextStartedActivity).setup()
        val view = web.get().findViewById<ViewGroup>(android.R.id.content).getChildAt(0) as WebView
        // The URL is the backend's generic-style pay page for alipay_cn with the transaction id as
        // a query parameter.
        assertEquals("${backend.url}/pay-page/alipay_cn?transaction=$id", shadowOf(view).lastLoadedUrl)
        web.get().onBackPressed()
        web.pause().stop().destroy()
        // Pressing back and destroying the page ends the payment with success for the same id, not
        // with a cancel.
        assertEquals(id, pay.done().getOrThrow().transactionId)
    }

    @Test fun unknownMethodEmptyOrderAndNoActivityFail() {
        val payment = AlipayCNPayment()
        // Before register, the missing-activity check fails first, even when the content is valid
        // JSON.
        assertEquals("activity is null", failure(payment, "alipay_cn_app", "{}").second)
        payment.register(host)
        assertEquals("orderInfo is null", failure(payment, "alipay_cn_app", null).second)
        // An empty orderStr counts as missing for the app method. The H5 method below fails on its
        // own order URL check even with a non-empty orderStr.
        assertEquals("app orderInfoStr is null", failure(payment, "alipay_cn_app", """{"orderStr":""}""").second)
        assertEquals("h5 orderUrl is null", failure(payment, "alipay_cn_wap", """{"orderStr":"s"}""").second)
        assertEquals("unknown payment method", failure(payment, "alipay_cn_qr", "{}").second)
    }
}
