package com.taptap.payment.checkout.page.checkout

import com.taptap.payment.checkout.page.checkout.CheckOutPageViewModel.PageState
import com.taptap.payment.checkout.page.widget.LoadingWidget
import com.taptap.payment.protocol.error.PaymentException

/**
 * Shows each page state on the checkout page. A failed load offers retry; when the backend itself
 * refused the trade, the failure is also the checkout's result.
 */
internal class PageStateCollector(private val page: CheckOutPage) : suspend (PageState) -> Unit {

    override suspend fun invoke(state: PageState) {
        when (state) {
            is PageState.Loading -> page.loadingWidget?.switchState(LoadingWidget.PageState.Loading)
            is PageState.Completed -> page.showContent(state.paymentInfo)
            is PageState.Failed -> {
                page.loadingWidget?.switchState(LoadingWidget.PageState.Failed)
                (state.throwable as? PaymentException)?.let { page.purchaseError(it) }
            }
        }
    }
}
