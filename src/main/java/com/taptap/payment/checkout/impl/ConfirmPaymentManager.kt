/*
 * Asks the user to confirm a payment through a dialog and suspends the caller until a result is
 * available. confirmPaid records tracking data and rejects a missing transaction id at once.
 * Otherwise it shows the dialog and awaits a shared CompletableDeferred. The sure and cancel
 * buttons, and a failure to show the dialog, each launch work on the manager's IO scope. That work
 * receives the same deferred, and its value is what confirmPaid returns.
 */
package com.taptap.payment.checkout.impl

import android.content.Context
import android.text.TextUtils
import com.taptap.payment.checkout.page.pay.dialog.ConfirmPaymentDialog
import com.taptap.payment.checkout.track.CheckOutBusinessTrack
import com.taptap.payment.checkout.track.CheckOutTechnologyTrack
import com.taptap.payment.protocol.bean.PaymentMethodBean
import com.taptap.payment.protocol.error.ErrorCode
import com.taptap.payment.protocol.error.PaymentException
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch

/**
 *   支付的时候会弹出的二次确认弹窗
 **/
class ConfirmPaymentManager() {

    /**
     * SupervisorJob keeps one failed launch from cancelling the scope, so later dialog callbacks
     * can still start work. Dispatchers.IO keeps that work off the main thread.
     */
    private val scope = CoroutineScope(Dispatchers.IO + SupervisorJob())

    data class Params(
        val orderId: String?,
        val method: PaymentMethodBean?,
        val transactionId: String?,
        val merchantId: String?,
    )

    suspend fun confirmPaid(context: Context, params: Params): Result<Boolean> {
        CheckOutTechnologyTrack.ConfirmPayment.confirmOrderStart()
        CheckOutTechnologyTrack.ConfirmPayment.setPaymentMethod(
            method = params.method?.method.orEmpty(),
            provider = params.method?.provider.orEmpty()
        )
        CheckOutTechnologyTrack.ConfirmPayment.setTransactionId(
            transactionId = params.transactionId.orEmpty()
        )

        // Created before the empty check but used only on the dialog path. confirmPaid stays
        // suspended on it until the code it is handed completes it.
        val completableDeferred: CompletableDeferred<Result<Boolean>> = CompletableDeferred()

        // TextUtils.isEmpty treats null and empty alike, so a missing transaction id fails with
        // PAYMENT_FAILED and no dialog is shown.
        if (TextUtils.isEmpty(params.transactionId)) {
            return Result.failure(
                PaymentException(
                    errorCode = ErrorCode.PAYMENT_FAILED,
                    errMessage = "confirm order failed, purchaseId is empty"
                )
            )
        }

        // Returns as soon as the dialog is shown; the answer arrives later through the deferred.
        retryConfirmPurchase(context, params, completableDeferred)

        return completableDeferred.await()
    }

    /*
     * 给用户二次确认的弹窗
     */
    private fun retryConfirmPurchase(
        context: Context,
        params: Params,
        completableDeferred: CompletableDeferred<Result<Boolean>>
    ) {
        CheckOutTechnologyTrack.ConfirmPayment.doubleCheckStart()
        // Building or showing the dialog can throw. Any such failure goes to confirmError, so the
        // waiting caller still has a path to a result.
        runCatching {
            ConfirmPaymentDialog(context,
                {
                    CheckOutBusinessTrack.StatusPage.clickConfirmDialogSureButton(params.transactionId)
                    // Launched on the IO scope so the click callback returns immediately.
                    scope.launch {
                        onConfirmDialogSure(params, completableDeferred, this@ConfirmPaymentManager)
                    }
                }, {
                    CheckOutBusinessTrack.StatusPage.clickConfirmDialogCancelButton(params.transactionId)
                    CheckOutTechnologyTrack.ConfirmPayment.cancel()
                    scope.launch {
                        onConfirmDialogCancel(params, completableDeferred)
                    }
                }).show()
            CheckOutBusinessTrack.StatusPage.viewConfirmPaymentDialog(params.transactionId)
        }.onFailure {
            confirmError(
                params,
                completableDeferred,
                "confirm order failed, dialog show error"
            )
        }
    }

    private fun confirmError(
        params: Params,
        completableDeferred: CompletableDeferred<Result<Boolean>>,
        msg: String
    ) {
        scope.launch {
            reportConfirmError(params, msg, completableDeferred)
        }
    }
}
