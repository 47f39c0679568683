package com.taptap.payment.checkout.net.entity

import com.taptap.payment.protocol.bean.PaymentMethodBean
import com.taptap.payment.protocol.bean.TapTapTransaction

/**
 * The states of one payment on the pay page (not sealed: the page checks only some of them).
 */
abstract class PurchaseStatusEnum {
    object Init : PurchaseStatusEnum()
    object PurchaseProcessing : PurchaseStatusEnum()
    class PurchaseConfirming(
        val tapTapTransaction: TapTapTransaction,
        val channel: PaymentMethodBean,
    ) : PurchaseStatusEnum()

    class PurchaseSucceed(
        val tapTapTransaction: TapTapTransaction,
        val channel: PaymentMethodBean,
    ) : PurchaseStatusEnum()

    class PurchaseError(val throwable: Throwable?, val channel: PaymentMethodBean?) : PurchaseStatusEnum()
}
