/*
 * Carries out one payment for the pay page. Providers implementing IPayment are found with
 * ServiceLoader and given their backend settings once. pay asks the chosen provider to pay the
 * transaction and moves to PurchaseConfirming or PurchaseError; the page then calls confirm, which
 * ends in PurchaseSucceed or PurchaseError. Each state is kept in savePurchaseStatus and sent on
 * purchaseStateChangeEvent, and startCountDown gives the page a timed signal.
 */
package com.taptap.payment.checkout.page.pay

import android.content.Context
import androidx.fragment.app.FragmentActivity
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewModelScope
import com.taptap.payment.checkout.api.bean.TapTapCheckOutParams
import com.taptap.payment.checkout.impl.CONFIRM_PAID_TIMEOUT
import com.taptap.payment.checkout.impl.ConfirmPaymentManager
import com.taptap.payment.checkout.net.entity.PurchaseStatusEnum
import com.taptap.payment.core.api.bean.TapTapQueryInfoRequestBean
import com.taptap.payment.core.net.impl.PaymentNetProxy
import com.taptap.payment.protocol.IPayment
import com.taptap.payment.protocol.bean.PaymentMethodBean
import com.taptap.payment.protocol.bean.ProcessPaymentParamsBean
import com.taptap.payment.protocol.bean.TapTapTransaction
import com.taptap.payment.protocol.error.ErrorCode
import com.taptap.payment.protocol.error.PaymentException
import java.util.ServiceLoader
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.launch

/**
 * The registered providers, one instance each by name, made on the first payment (after the core's
 * init) and kept once the backend has given them their settings. A provider that can't be loaded
 * is left out.
 */
private var paymentProviders: Map<String, IPayment>? = null

private suspend fun paymentProvider(provider: String?): IPayment? {
    // Each next call is wrapped in runCatching, so a provider that fails to load is skipped; if
    // two providers share a name, the last one loaded is kept. The map is cached only when the
    // provider params arrive. Otherwise this call still uses the new map, and the next call loads
    // the providers again.
    val providers = paymentProviders ?: run {
        val iterator = ServiceLoader.load(IPayment::class.java, IPayment::class.java.classLoader).iterator()
        buildMap {
            while (iterator.hasNext()) {
                runCatching { iterator.next() }.onSuccess { put(it.provider, it) }
            }
        }.also { loaded ->
            PaymentNetProxy.getProviderParams().onSuccess { params ->
                paymentProviders = loaded
                // Params for a provider that wasn't loaded are ignored.
                params.list.forEach { loaded[it.provider]?.setParams(it.params) }
            }
        }
    }
    // Null for a null or unknown provider name.
    return providers[provider]
}

/**
 * Runs one payment: the provider pays the checkout's transaction, then the backend confirms it.
 * States are emitted as events and kept in savePurchaseStatus for a recreated view.
 */
internal class PayPageViewModel(private val checkOutParams: TapTapCheckOutParams?) : ViewModel() {

    /**
     * There is no replay, so a state emitted while nothing collects is lost from the flow;
     * savePurchaseStatus keeps it for that reason. The buffer of 8 lets tryEmit succeed while a
     * slow collector catches up.
     */
    private val purchaseState = MutableSharedFlow<PurchaseStatusEnum>(extraBufferCapacity = 8)
    val purchaseStateChangeEvent: Flow<PurchaseStatusEnum> = purchaseState

    private val countDownFinish = MutableSharedFlow<Unit>(extraBufferCapacity = 1)
    val delayFinish: Flow<Unit> = countDownFinish

    var savePurchaseStatus: PurchaseStatusEnum? = PurchaseStatusEnum.Init
        private set

    private var payJob: Job? = null
    private var confirmJob: Job? = null

    /**
     * True when the provider reported a cancel: only the user can tell whether the payment was
     * made anyway, so confirm asks before it asks the backend.
     */
    private var userMustConfirm = false

    /**
     * The status is saved before the event goes out, so a collector that reads savePurchaseStatus
     * on the event sees the same state.
     */
    private fun updateState(state: PurchaseStatusEnum) {
        savePurchaseStatus = state
        purchaseState.tryEmit(state)
    }

    /**
     * Starts the payment once; a recreated view calls this again and gets the saved state. The
     * work starts after the page has begun to collect the states.
     */
    fun pay(activity: FragmentActivity, paymentMethod: PaymentMethodBean?) {
        // A second call, for example from a recreated view, starts nothing.
        if (payJob != null) return
        payJob = viewModelScope.launch(Dispatchers.Main) {
            // A missing method fails at once, and the error state holds a null method.
            if (paymentMethod == null) {
                val error = PaymentException(ErrorCode.PAYMENT_PARAMS_ERROR, "payment method is null")
                updateState(PurchaseStatusEnum.PurchaseError(error, null))
                return@launch
            }
            updateState(PurchaseStatusEnum.PurchaseProcessing)
            // Absent params give empty ids and a null price.
            val transaction = TapTapTransaction(
                transactionId = checkOutParams?.transactionId.orEmpty(),
                referenceOrderId = checkOutParams?.orderId.orEmpty(),
                price = checkOutParams?.fee,
            )
            processPayment(activity, transaction, paymentMethod).onSuccess {
                updateState(PurchaseStatusEnum.PurchaseConfirming(it, paymentMethod))
            }.onFailure {
                // A provider cancel doesn't end as an error: the original transaction moves to
                // confirming, and confirm will ask the user first.
                if ((it as? PaymentException)?.code == ErrorCode.PAYMENT_CANCEL) {
                    userMustConfirm = true
                    updateState(PurchaseStatusEnum.PurchaseConfirming(transaction, paymentMethod))
                } else {
                    updateState(PurchaseStatusEnum.PurchaseError(it, paymentMethod))
                }
            }
        }
    }

    /**
     * Order matters: the provider is registered with the activity and prepared before it supplies
     * the trade creation params. Its collector data and params go to the backend as device data
     * and return URL, and the backend's provider params then drive the provider's own payment. A
     * missing provider or a failed pay-info query returns the failure, and the provider's
     * processPayment is not called.
     */
    private suspend fun processPayment(
        activity: FragmentActivity,
        transaction: TapTapTransaction,
        method: PaymentMethodBean,
    ): Result<TapTapTransaction> {
        val provider = paymentProvider(method.provider) ?: return Result.failure(
            PaymentException(ErrorCode.PAYMENT_PARAMS_ERROR, "no provider ${method.provider} for ${method.method}")
        )
        provider.register(activity)
        provider.preparePayment()
        val tradeParams = provider.getTradeCreationParams()
        val payInfo = PaymentNetProxy.queryPayInfo(
            TapTapQueryInfoRequestBean(
                transactionId = transaction.transactionId,
                method = method.method,
                methodType = method.type?.name,
                tradePaymentParams = TapTapQueryInfoRequestBean.TradePaymentParams(
                    deviceData = tradeParams.dataForCollector,
                    returnUrl = tradeParams.params,
                ),
            )
        ).getOrElse { return Result.failure(it) }
        return provider.processPayment(
            transaction,
            ProcessPaymentParamsBean(
                providerParams = payInfo.providerParams,
                paymentMethod = method.method,
                paymentMethodType = method.type,
                paymentMethodParams = method.getStripeNewCardParams(),
            )
        )
    }

    /**
     * Confirms the paid transaction with the backend (after asking the user, where the provider
     * could not tell); a newer call replaces a running one.
     */
    fun confirm(context: Context, transaction: TapTapTransaction, paymentMethod: PaymentMethodBean) {
        confirmJob?.cancel()
        confirmJob = viewModelScope.launch {
            // When the user is asked, a false answer becomes a PAYMENT_CANCEL error and a true one
            // passes the given transaction through. Otherwise the backend confirms by transaction
            // id and reference order id, with no merchant id, within CONFIRM_PAID_TIMEOUT.
            val result = if (userMustConfirm) {
                ConfirmPaymentManager().confirmPaid(
                    context,
                    ConfirmPaymentManager.Params(
                        orderId = transaction.referenceOrderId,
                        method = paymentMethod,
                        transactionId = transaction.transactionId,
                        merchantId = null,
                    )
                ).mapCatching { paid ->
                    if (!paid) throw PaymentException(ErrorCode.PAYMENT_CANCEL, "User canceled")
                    transaction
                }
            } else {
                PaymentNetProxy.confirmPaid(
                    null,
                    transaction.transactionId,
                    transaction.referenceOrderId,
                    CONFIRM_PAID_TIMEOUT
                )
            }
            result.onSuccess {
                updateState(PurchaseStatusEnum.PurchaseSucceed(it, paymentMethod))
            }.onFailure {
                updateState(PurchaseStatusEnum.PurchaseError(it, paymentMethod))
            }
        }
    }

    /**
     * Each call starts its own timer, which later calls don't cancel. The single-slot buffer holds
     * one signal for a busy collector, and with no collector the signal is lost.
     */
    fun startCountDown(millis: Long) {
        viewModelScope.launch {
            delay(millis)
            countDownFinish.tryEmit(Unit)
        }
    }

    /**
     * Ignores modelClass and always builds a PayPageViewModel with these params.
     */
    class Factory(private val checkOutParams: TapTapCheckOutParams?) : ViewModelProvider.Factory {
        @Suppress("UNCHECKED_CAST")
        override fun <T : ViewModel> create(modelClass: Class<T>): T = PayPageViewModel(checkOutParams) as T
    }
}
