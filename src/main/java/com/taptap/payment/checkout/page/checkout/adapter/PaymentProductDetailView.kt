/*
 * Draws one product row of the checkout list without an XML layout. The init block creates and
 * styles the four children once. update fills them from a ProductEntity, and updatePrice alone
 * refreshes the two prices without reloading the icon.
 */
package com.taptap.payment.checkout.page.checkout.adapter

import android.content.Context
import android.graphics.Paint
import android.util.AttributeSet
import android.view.Gravity
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.core.view.isVisible
import coil.Coil
import coil.request.ImageRequest
import com.taptap.payment.checkout.net.entity.ProductEntity
import com.taptap.payment.checkout.utils.DensityUtils
import com.taptap.payment.protocol.R

/**
 * The product row: icon, name, price and, while a discount applies, the struck-through origin
 * price. Its children are built in code.
 */
class PaymentProductDetailView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
) : LinearLayout(context, attrs) {

    private val icon = ImageView(context)
    private val name = TextView(context)
    private val price = TextView(context)
    private val originPrice = TextView(context)

    init {
        orientation = HORIZONTAL
        gravity = Gravity.CENTER_VERTICAL
        layoutParams = LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
        // 16dp, converted with the system density, is used for the row padding on all sides and
        // for the icon's end margin.
        val padding = DensityUtils.dpToPx(16)
        setPadding(padding, padding, padding, padding)
        val iconSize = DensityUtils.dpToPx(48)
        addView(icon, LayoutParams(iconSize, iconSize).apply { marginEnd = padding })
        // Zero width with weight 1 lets the name take the space left over, which pushes both
        // prices to the end of the row.
        addView(name, LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f))
        addView(originPrice)
        addView(price, LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT).apply {
            marginStart = DensityUtils.dpToPx(8)
        })
        val textColor = ContextCompat.getColor(context, R.color.tc_TapInternational_Color_PrimaryWhite)
        name.setTextColor(textColor)
        price.setTextColor(textColor)
        originPrice.setTextColor(ContextCompat.getColor(context, R.color.tc_TapInternational_Color_Black40))
        // The strike-through flag is ORed in, so the paint's other flags are kept.
        originPrice.paintFlags = originPrice.paintFlags or Paint.STRIKE_THRU_TEXT_FLAG
    }

    fun update(productEntity: ProductEntity) {
        name.text = productEntity.name
        // The icon loads asynchronously through Coil's shared loader, straight into the ImageView.
        Coil.imageLoader(context).enqueue(
            ImageRequest.Builder(context).data(productEntity.icon ?: "").target(icon).build()
        )
        updatePrice(productEntity.formatPrice, productEntity.originPrice)
    }

    fun updatePrice(formatPrice: String?, originPrice: String?) {
        price.text = formatPrice
        this.originPrice.text = originPrice
        // A null origin price hides its view, so no empty struck-through slot is left.
        this.originPrice.isVisible = originPrice != null
    }
}
