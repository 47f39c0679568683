package com.taptap.payment.checkout.impl

import com.taptap.payment.core.net.impl.PaymentNetProxy
import com.taptap.payment.protocol.error.ErrorCode
import com.taptap.payment.protocol.error.PaymentException
import kotlinx.coroutines.CompletableDeferred

/**
 * How long the backend is polled for a paid trade before the confirm fails with ORDER_VERIFY_ERROR.
 */
internal const val CONFIRM_PAID_TIMEOUT = 5000L

/**
 * The user says the payment is done: true once the backend confirms the trade paid, else its error.
 */
internal suspend fun onConfirmDialogSure(
    params: ConfirmPaymentManager.Params,
    completableDeferred: CompletableDeferred<Result<Boolean>>,
    manager: ConfirmPaymentManager,
) {
    val result = PaymentNetProxy.confirmPaid(
        params.merchantId,
        params.transactionId,
        params.orderId,
        CONFIRM_PAID_TIMEOUT
    )
    completableDeferred.complete(result.map { true })
}

/**
 * The user gave the payment up: false once the backend cancelled the trade, else its error.
 */
internal suspend fun onConfirmDialogCancel(
    params: ConfirmPaymentManager.Params,
    completableDeferred: CompletableDeferred<Result<Boolean>>,
) {
    val result = PaymentNetProxy.cancel(params.merchantId, params.transactionId, params.orderId)
    completableDeferred.complete(result.map { false })
}

internal fun reportConfirmError(
    params: ConfirmPaymentManager.Params,
    msg: String,
    completableDeferred: CompletableDeferred<Result<Boolean>>,
) {
    completableDeferred.complete(
        Result.failure(PaymentException(ErrorCode.PAYMENT_FAILED, "$msg, transactionId: ${params.transactionId}"))
    )
}
