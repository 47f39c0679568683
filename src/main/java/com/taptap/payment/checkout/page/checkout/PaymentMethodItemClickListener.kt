/*
 * Handles taps in the checkout's payment list: a method tap moves the single selection and tells
 * the page, and a view-all tap unfolds the hidden methods in place.
 */
package com.taptap.payment.checkout.page.checkout

import android.view.View
import com.taptap.payment.checkout.net.entity.PaymentMethodWrapper
import com.taptap.payment.checkout.net.entity.PaymentViewAllChannelEntity
import com.taptap.payment.checkout.page.checkout.adapter.PaymentMethodAdapter

/**
 * Moves the selection to a tapped method, and puts the folded methods in place of "view all".
 */
internal class PaymentMethodItemClickListener(private val page: CheckOutPage) :
    PaymentMethodAdapter.OnItemClickListener {

    /**
     * Null when the list or its adapter is missing, and then every tap is ignored.
     */
    private val adapter get() = page.paymentDetailsView?.adapter as? PaymentMethodAdapter

    override fun onPaymentChannelClick(view: View, paymentMethodWrapper: PaymentMethodWrapper, position: Int) {
        val adapter = adapter ?: return
        val current = page.currentSelectedPaymentMethod
        // Compared by identity: tapping the selected method again changes nothing.
        if (current === paymentMethodWrapper) return
        current?.let {
            it.selected = false
            adapter.notifyPaymentChannelCheck(adapter.dataList.indexOf(it), it)
        }
        // Recorded before the page is told of the new method.
        page.lastSelectedPaymentMethod = current
        paymentMethodWrapper.selected = true
        adapter.notifyPaymentChannelCheck(position, paymentMethodWrapper)
        page.updateCurrentPaymentMethod(paymentMethodWrapper)
    }

    override fun onViewAllPaymentChannelClick(
        view: View,
        paymentViewAllChannelEntity: PaymentViewAllChannelEntity,
        position: Int
    ) {
        val adapter = adapter ?: return
        // The view-all row is replaced by its folded methods at the same position, and the whole
        // list is redrawn.
        adapter.dataList.removeAt(position)
        adapter.dataList.addAll(position, paymentViewAllChannelEntity.foldedMethods)
        adapter.notifyDataSetChanged()
    }
}
