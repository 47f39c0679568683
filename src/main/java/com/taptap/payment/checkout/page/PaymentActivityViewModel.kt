package com.taptap.payment.checkout.page

import androidx.lifecycle.ViewModel
import com.taptap.payment.checkout.impl.CheckoutResult
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.receiveAsFlow

/**
 * Carries the pages' results to PaymentActivity. A result sent before the activity collects is
 * kept until it does, and each result is received once.
 */
class PaymentActivityViewModel : ViewModel() {

    private val results = Channel<CheckoutResult>(Channel.UNLIMITED)

    val checkoutResultFlow: Flow<CheckoutResult> = results.receiveAsFlow()

    fun sendCheckoutResult(result: CheckoutResult) {
        results.trySend(result)
    }
}
