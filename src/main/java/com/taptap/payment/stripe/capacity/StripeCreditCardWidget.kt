/*
 * Wraps Stripe's CardMultilineWidget behind INewCreditCardWidget; call getView first, as the other
 * methods act on the view it creates.
 */
package com.taptap.payment.stripe.capacity

import android.content.Context
import android.view.View
import com.stripe.android.view.CardMultilineWidget
import com.taptap.payment.protocol.INewCreditCardWidget

class StripeCreditCardWidget : INewCreditCardWidget {

    var view: CardMultilineWidget? = null

    override fun getView(context: Context): View {
        view = CardMultilineWidget(context).apply {
            this.setShouldShowPostalCode(false)
        }
        return view!!
    }

    override fun validateAllFields(): Boolean {
        // Without a view, validation reports false.
        return view?.validateAllFields() ?: false
    }

    override fun getCreditCardParams(): Any? {
        return view?.cardParams
    }

    override fun setCardValidCallback(callback: (Boolean) -> Unit) {
        // Registered only on the current view; before getView this does nothing.
        view?.setCardValidCallback { isValid, _ ->
            callback.invoke(isValid)
        }
    }


}
