package com.taptap.payment.alipaycn

import android.app.Activity
import android.os.Bundle
import com.alipay.sdk.app.PayTask
import com.taptap.payment.protocol.error.ErrorCode
import com.taptap.payment.protocol.error.PaymentException
import kotlin.concurrent.thread

class AlipayCNNativeActivity : Activity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val orderInfo = intent.getStringExtra("order_app_pay_order_info").orEmpty()
        // payV2 blocks until the Alipay app or its H5 page is done, so it must not run on main.
        thread {
            val result = PayTask(this).payV2(orderInfo, true)
            runOnUiThread {
                alipayCNResultCallback?.onResult(resultError(result))
                finish()
            }
        }
    }

    companion object {
        /**
         * The pay task's resultStatus: 9000 paid, 6001 canceled by the user, any other a failure.
         */
        internal fun resultError(result: Map<String, String>): Throwable? = when (result["resultStatus"]) {
            "9000" -> null
            "6001" -> PaymentException(ErrorCode.PAYMENT_CANCEL, result["memo"] ?: "user cancel")
            else -> PaymentException(ErrorCode.PAYMENT_FAILED, result["memo"] ?: "alipay result ${result["resultStatus"]}")
        }
    }
}
