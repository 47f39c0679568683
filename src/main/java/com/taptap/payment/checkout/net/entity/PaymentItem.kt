package com.taptap.payment.checkout.net.entity

import android.os.Parcelable
import com.taptap.payment.protocol.bean.PaymentMethodBean
import kotlinx.parcelize.Parcelize

/**
 * One row of the checkout page's list.
 */
interface PaymentItem

@Parcelize
class ProductEntity(
    val name: String?,
    val icon: String?,
    var formatPrice: String?,
    var originPrice: String?,
) : PaymentItem, Parcelable

/**
 * Callers move the selection by setting selected.
 */
class PaymentMethodWrapper(
    val paymentMethod: PaymentMethodBean,
    var selected: Boolean = false,
) : PaymentItem

/**
 * Stands in the list for the methods that are folded away until "view all" is tapped.
 */
class PaymentViewAllChannelEntity(val foldedMethods: List<PaymentMethodWrapper>) : PaymentItem

class OfferEntity(val offer: Int) : PaymentItem
