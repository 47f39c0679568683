/*
 * Runs WeChat's app payment over two launches of this activity. The first launch builds a PayReq
 * from the intent extras and sends it to WeChat. The second launch carries WeChat's reply, which
 * handleIntent routes to onResp. Both launches report to the shared wechatResultCallback, where
 * null means success, and then finish; if the callback was never set, the result is dropped.
 */
package com.taptap.payment.wechat

import android.app.Activity
import android.os.Bundle
import com.taptap.payment.protocol.error.ErrorCode
import com.taptap.payment.protocol.error.PaymentException
import com.tencent.mm.opensdk.modelbase.BaseReq
import com.tencent.mm.opensdk.modelbase.BaseResp
import com.tencent.mm.opensdk.modelpay.PayReq
import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler
import com.tencent.mm.opensdk.openapi.WXAPIFactory

/**
 * Sends the pay request to WeChat, which answers by starting this activity again with its
 * response (the request names this class as the callback).
 */
class WechatPayActivity : Activity(), IWXAPIEventHandler {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val appId = intent.getStringExtra(WechatPayment.WECHAT_APP_ID)
        val api = WXAPIFactory.createWXAPI(this, appId)
        api.registerApp(appId)
        // On the reply launch handleIntent passes the response to onResp, which reports and
        // finishes; returning here keeps a second pay request from being sent.
        if (api.handleIntent(intent, this)) return
        val req = PayReq().apply {
            this.appId = appId
            partnerId = intent.getStringExtra(WechatPayment.WECHAT_PARTNER_ID)
            prepayId = intent.getStringExtra(WechatPayment.WECHAT_PREPAY_ID)
            nonceStr = intent.getStringExtra(WechatPayment.WECHAT_NONCE_STR)
            timeStamp = intent.getStringExtra(WechatPayment.WECHAT_TIMESTAMP)
            packageValue = intent.getStringExtra(WechatPayment.WECHAT_PACKAGE)
            sign = intent.getStringExtra(WechatPayment.WECHAT_SIGN)
            options = PayReq.Options().apply { callbackClassName = WechatPayActivity::class.java.name }
        }
        // sendReq fails when WeChat is missing or not genuine, or the request is incomplete.
        if (!api.sendReq(req)) {
            wechatResultCallback?.onResult(PaymentException(ErrorCode.PAYMENT_FAILED, "WECHAT send request failed"))
        }
        // Finishes even after a successful send: the result comes later in a new launch, not in
        // this instance.
        finish()
    }

    override fun onReq(req: BaseReq?) {}

    override fun onResp(resp: BaseResp?) {
        // A null resp falls to the else branch, so it reports PAYMENT_FAILED with the default
        // message.
        val error = when (resp?.errCode) {
            BaseResp.ErrCode.ERR_OK -> null
            // PAYMENT_CANCEL reaches the caller as USER_CANCELED, not as a generic error.
            BaseResp.ErrCode.ERR_USER_CANCEL -> PaymentException(ErrorCode.PAYMENT_CANCEL, resp.errStr ?: "user cancel")
            else -> PaymentException(ErrorCode.PAYMENT_FAILED, resp?.errStr ?: "WECHAT pay failed")
        }
        wechatResultCallback?.onResult(error)
        finish()
    }
}
