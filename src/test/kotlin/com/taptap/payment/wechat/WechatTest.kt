/*
 * Tests WechatPayment's app and H5 flows on the ProviderTest base, whose start() gives a
 * transaction id and a pending payment read by done(). For app pay, WechatPayActivity gets the
 * prepay id. With no WeChat installed its send fails, so WeChat's answer is played by sending a
 * PayResp bundle through the SDK's MMessageActV2. The answer's errCode maps to success, cancel or
 * failure. H5 pay opens the backend's pay page and ends when its activity receives the result
 * link.
 */
package com.taptap.payment.wechat

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import com.taptap.payment.alipay.ProviderTest
import com.taptap.payment.protocol.error.ErrorCode
import com.taptap.payment.protocol.error.PaymentException
import com.tencent.mm.opensdk.channel.MMessageActV2
import com.tencent.mm.opensdk.modelpay.PayResp
import org.junit.Assert.assertEquals
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf

class WechatTest : ProviderTest() {

    /** WeChat answers the pay request [errCode] by starting the callback activity the request names. */
    private fun wechatAnswers(errCode: Int): Intent {
        val resp = Bundle().apply {
            PayResp().apply { this.errCode = errCode; errStr = "e$errCode" }.toBundle(this)
            putString("wx_token_key", "com.tencent.mm.openapi.token")
        }
        // The send starts the activity named by target package and class; Robolectric records it
        // rather than running it, so it is returned.
        MMessageActV2.send(host, MMessageActV2.Args().apply {
            targetPkgName = host.packageName
            targetClassName = WechatPayActivity::class.java.name
            content = "weixin://sendresp"
            bundle = resp
        })
        return shadowOf(host).nextStartedActivity
    }

    @Test fun appPayReportsTheFailedSendAndMapsWechatsAnswer() {
        val (id, pay) = start(WechatPayment(), "wechat_pay_app")
        val started = shadowOf(host).nextStartedActivity
        // The backend's prepay id is wx followed by the transaction id.
        assertEquals("wx$id", started.getStringExtra(WechatPayment.WECHAT_PREPAY_ID))
        Robolectric.buildActivity(WechatPayActivity::class.java, started).setup()
        // no WeChat app here: the SDK refuses to send
        assertEquals("WECHAT send request failed", pay.done().exceptionOrNull()!!.message)

        // errCode 0 succeeds, -2 cancels, -1 fails.
        for ((errCode, expected) in listOf(0 to null, -2 to ErrorCode.PAYMENT_CANCEL, -1 to ErrorCode.PAYMENT_FAILED)) {
            val (_, answered) = start(WechatPayment(), "wechat_pay_app")
            // Drops this payment's own WechatPayActivity start; the activity is built from the
            // answer instead.
            shadowOf(host).nextStartedActivity
            Robolectric.buildActivity(WechatPayActivity::class.java, wechatAnswers(errCode)).setup()
            assertEquals(expected, (answered.done().exceptionOrNull() as PaymentException?)?.code)
        }
    }

    @Test fun h5PayOpensTheUrlAndEndsOnTheReturnLink() {
        val (id, pay) = start(WechatPayment(), "wechat_pay_h5")
        val h5 = Robolectric.buildActivity(WechatH5PayActivity::class.java, shadowOf(host).nextStartedActivity).setup()
        assertEquals("${backend.url}/pay-page/wechat_pay?transaction=$id", shadowOf(h5.get()).nextStartedActivity.dataString)
        // Stopping, delivering the result link through newIntent, then restarting imitates the
        // return from the browser.
        h5.pause().stop()
        h5.newIntent(Intent(Intent.ACTION_VIEW, Uri.parse(WechatPayment.createResultUrl())))
        h5.restart().resume()
        assertEquals(id, pay.done().getOrThrow().transactionId)
    }

    @Test fun unavailableDataProviderErrorMissingUrlAndUnknownMethodFail() {
        val payment = WechatPayment()
        fun fail(method: String, params: String?) = failure(payment, method, params)
        // wechat_pay_qr is not a method WechatPayment knows.
        assertEquals(ErrorCode.PAYMENT_PARAMS_ERROR to "unknown payment method", fail("wechat_pay_qr", "{}"))
        assertEquals(ErrorCode.PAYMENT_PARAMS_ERROR to "WECHAT CONTENT is null", fail("wechat_pay_app", null))
        // An appId alone is not enough app data.
        assertEquals(ErrorCode.PAYMENT_FAILED to "WechatApp data not available", fail("wechat_pay_app", """{"appId":"wx1"}"""))
        assertEquals(ErrorCode.PAYMENT_FAILED to "NO_AUTH", fail("wechat_pay_app", """{"error":"NO_AUTH"}"""))
        // For H5 an error in content gives "unknown", not its value as for app pay.
        assertEquals(ErrorCode.PAYMENT_FAILED to "unknown", fail("wechat_pay_h5", """{"error":"NO_AUTH"}"""))
        // Before register there is no context; after it, the missing URL is reported instead.
        assertEquals(ErrorCode.PAYMENT_FAILED to "WECHAT context is null", fail("wechat_pay_h5", "{}"))
        payment.register(host)
        assertEquals(ErrorCode.PAYMENT_PARAMS_ERROR to "WECHAT H5 url is null", fail("wechat_pay_h5", "{}"))
    }
}
