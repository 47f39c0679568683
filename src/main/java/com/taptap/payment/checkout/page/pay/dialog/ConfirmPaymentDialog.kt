/*
 * A fixed-width confirmation dialog with confirm and cancel buttons, built from a layout when it
 * is constructed. Each button first forwards its click to the matching listener from the caller
 * and then dismisses the dialog.
 */
package com.taptap.payment.checkout.page.pay.dialog

import android.app.Dialog
import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.core.content.ContextCompat
import com.taptap.payment.checkout.R
import com.taptap.payment.checkout.utils.DensityUtils

internal class ConfirmPaymentDialog(
    private val context: Context,
    private val confirmClickListener: View.OnClickListener,
    private val cancelClickListener: View.OnClickListener,
) :
    Dialog(context) {

    init {
        val contentView =
            LayoutInflater.from(context).inflate(R.layout.tc_dialog_confirm_payment, null)
        setContentView(contentView)
        window?.let {
            // Sets the width to 300 dp, converted to pixels, and lets the height wrap the content;
            // if there is no window, this sizing and the background are skipped.
            it.setLayout(DensityUtils.dpToPx(300), ViewGroup.LayoutParams.WRAP_CONTENT)
            it.setBackgroundDrawable(
                ContextCompat.getDrawable(
                    it.context,
                    R.drawable.tc_dialog_confirm_region_bg
                )
            )
        }
        // Touches outside the dialog do not dismiss it.
        setCanceledOnTouchOutside(false)
        contentView.findViewById<TextView>(R.id.confirm).setOnClickListener {
            // The listener runs before dismiss(), so it sees the dialog still showing; the dialog
            // closes even if the listener has no effect.
            confirmClickListener.onClick(it)
            dismiss()
        }
        contentView.findViewById<TextView>(R.id.cancel).setOnClickListener {
            cancelClickListener.onClick(it)
            dismiss()
        }
    }

}
