/*
 * Loads the checkout info for the params' transaction and turns it into the rows of the checkout
 * list, published as a page state. checkOut sets Loading, then Completed or Failed from the
 * network result. saveRestoreData lets the page put back the list it last showed, with its
 * selection and unfolded methods, so a new view shows that list instead of the raw result.
 */
package com.taptap.payment.checkout.page.checkout

import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewModelScope
import com.taptap.payment.checkout.api.bean.TapTapCheckOutParams
import com.taptap.payment.checkout.net.CheckOutNet
import com.taptap.payment.checkout.net.entity.CheckOutInfoBean
import com.taptap.payment.checkout.net.entity.OfferEntity
import com.taptap.payment.checkout.net.entity.PaymentItem
import com.taptap.payment.checkout.net.entity.PaymentMethodWrapper
import com.taptap.payment.checkout.net.entity.PaymentViewAllChannelEntity
import com.taptap.payment.checkout.net.entity.ProductEntity
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.launch

class CheckOutPageViewModel(private val checkOutParams: TapTapCheckOutParams?) : ViewModel() {

    sealed class PageState {
        object Loading : PageState()
        class Completed(val paymentInfo: List<PaymentItem>) : PageState()
        class Failed(val throwable: Throwable) : PageState()
    }

    /**
     * Starts at Loading, so a collector sees loading before checkOut finishes. Completed has no
     * equals of its own, so each new instance is emitted even when it holds the same list.
     */
    private val _pageState = MutableStateFlow<PageState>(PageState.Loading)

    /**
     * Holds the latest state, so a recreated view shows it again.
     */
    val pageState: Flow<PageState> = _pageState

    var savedRestoreData: List<PaymentItem> = emptyList()
        private set

    fun checkOut() {
        // Set before launching, so a retry after Failed shows loading again.
        _pageState.value = PageState.Loading
        viewModelScope.launch {
            _pageState.value = CheckOutNet.queryCheckOutInfo(checkOutParams?.transactionId).fold(
                onSuccess = { PageState.Completed(it.toPaymentItems()) },
                onFailure = { PageState.Failed(it) }
            )
        }
    }

    /**
     * Keeps the list as the page last showed it (selection, expanded methods) for the next view.
     */
    fun saveRestoreData(paymentInfo: List<PaymentItem>) {
        savedRestoreData = paymentInfo.toList()
        // An empty list keeps the current state, so the page is never turned into an empty
        // Completed.
        if (savedRestoreData.isNotEmpty()) {
            _pageState.value = PageState.Completed(savedRestoreData)
        }
    }

    /**
     * Product (as the params describe it, at the backend's price), offer, then the methods; the
     * first available method is selected, and the methods past the first FOLDED_AFTER wait behind
     * "view all".
     */
    private fun CheckOutInfoBean.toPaymentItems(): List<PaymentItem> {
        // Example: five methods, where the second is the first activated one. That method is
        // selected, and the rows are the product, the offer if above zero, methods one to three,
        // then a view-all row holding four and five. With three methods or fewer, no view-all row
        // is added.
        val methods = methods.map { PaymentMethodWrapper(it) }
        methods.firstOrNull { it.paymentMethod.activated }?.selected = true
        return buildList {
            checkOutParams?.goodsDetail?.let {
                val price = price ?: it.price
                // The backend's price is used when present, else the params' price; the origin
                // price is kept only when the discount rate isn't zero.
                val originPrice = price.originalPrice.takeIf { price.discountRate != 0 }
                add(ProductEntity(it.goodsName, it.pictureUrl, price.formatPrice, originPrice))
            }
            if (offer > 0) add(OfferEntity(offer))
            addAll(methods.take(FOLDED_AFTER))
            if (methods.size > FOLDED_AFTER) add(PaymentViewAllChannelEntity(methods.drop(FOLDED_AFTER)))
        }
    }

    class Factory(private val checkOutParams: TapTapCheckOutParams?) : ViewModelProvider.Factory {
        @Suppress("UNCHECKED_CAST")
        override fun <T : ViewModel> create(modelClass: Class<T>): T = CheckOutPageViewModel(checkOutParams) as T
    }

    private companion object {
        const val FOLDED_AFTER = 3
    }
}
