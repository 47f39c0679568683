/*
 * Feeds a checkout-page RecyclerView with a mixed list of product detail, payment channel, 'view
 * all channels' and offer rows, and picks each row's view type from the item's runtime class. The
 * owner replaces the whole list through setList and then sends narrow updates. notifyPrice
 * rewrites the product's price and notifyPaymentChannelCheck refreshes one channel's selection.
 * Both pass a payload, so the partial bind runs instead of a full rebind. Channel and 'view all'
 * rows remember their bound item and position and report taps through OnItemClickListener.
 */
package com.taptap.payment.checkout.page.checkout.adapter

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView
import coil.Coil
import coil.request.ImageRequest
import com.taptap.payment.checkout.R
import com.taptap.payment.checkout.net.entity.OfferEntity
import com.taptap.payment.checkout.net.entity.PaymentItem
import com.taptap.payment.checkout.net.entity.PaymentMethodWrapper
import com.taptap.payment.checkout.net.entity.PaymentViewAllChannelEntity
import com.taptap.payment.checkout.net.entity.ProductEntity
import com.taptap.payment.checkout.track.CheckOutBusinessTrack
import com.taptap.payment.protocol.bean.TapTapPriceBean

internal class PaymentMethodAdapter(
    val dataList: MutableList<PaymentItem> = mutableListOf(),
    private val itemClickListener: OnItemClickListener
) :
    RecyclerView.Adapter<RecyclerView.ViewHolder>() {
    /**
     * The values need not be consecutive; they are only compared in onCreateViewHolder against
     * what getItemViewType returns.
     */
    companion object {
        const val TYPE_PRODUCT_DETAIL = 0

        const val TYPE_PAYMENT_OFFER = 5


        /**
         * All four types must stay distinct and differ from -1, which getItemViewType returns for
         * unknown items.
         */
        const val TYPE_PAYMENT_VIEW_ALL_CHANNEL = 4
        const val TYPE_PAYMENT_CHANNEL = 2
    }

    /**
     * Each callback receives the tapped row view, the item bound to that row and the position
     * recorded at its last bind.
     */
    interface OnItemClickListener {
        fun onPaymentChannelClick(view: View, paymentMethodWrapper: PaymentMethodWrapper, position: Int)
        fun onViewAllPaymentChannelClick(
            view: View,
            paymentViewAllChannelEntity: PaymentViewAllChannelEntity,
            position: Int
        )
    }

    fun setList(dataList: List<PaymentItem>) {
        // Copying into the owned list, rather than keeping the caller's list, means later changes
        // to the argument do not reach the adapter; the full notify then rebinds every row.
        this.dataList.clear()
        this.dataList.addAll(dataList)
        notifyDataSetChanged()
    }

    fun notifyPrice(price: TapTapPriceBean) {
        // Only the first ProductEntity is updated, and the method then returns; if the list holds
        // no product, nothing changes and no notify is sent.
        dataList.forEachIndexed { index, paymentItem ->
            if (paymentItem is ProductEntity) {
                paymentItem.formatPrice = price.formatPrice
                // A discount rate of zero clears the original price: discountRate 0 gives
                // originPrice null, while any other rate, such as 15, keeps price.originalPrice.
                paymentItem.originPrice = if (price.discountRate == 0) null else price.originalPrice
                // Passing the item as the payload sends this refresh to updatePrice in the payload
                // bind instead of a full setData.
                notifyItemChanged(index, paymentItem)
                return
            }
        }
    }

    fun notifyPaymentChannelCheck(position: Int, paymentChannelEntity: PaymentMethodWrapper) {
        // The caller must set the wrapper's selected flag before this call, because the payload
        // bind only copies that flag into the row's selected state.
        notifyItemChanged(position, paymentChannelEntity)
    }

    override fun onCreateViewHolder(
        parent: ViewGroup,
        viewType: Int
    ): RecyclerView.ViewHolder {
        // Any other view type, in practice the -1 returned for unknown items, gets a bare empty
        // view whose holder neither bind method touches.
        return when (viewType) {
            TYPE_PRODUCT_DETAIL ->
                PaymentProductDetailViewHolder(PaymentProductDetailView(parent.context))

            TYPE_PAYMENT_CHANNEL ->
                PaymentMethodViewHolder(
                    LayoutInflater.from(parent.context)
                        .inflate(R.layout.tc_payment_channel_item, parent, false).rootView
                )

            TYPE_PAYMENT_VIEW_ALL_CHANNEL->
                PaymentViewAllChannelViewHolder(    LayoutInflater.from(parent.context)
                    .inflate(R.layout.tc_payment_view_all_channel, parent, false).rootView)

            TYPE_PAYMENT_OFFER ->
                PaymentOfferViewHolder(    LayoutInflater.from(parent.context)
                    .inflate(R.layout.tc_payment_offer_detail_item, parent, false).rootView)
            else -> NotSupportedViewHolder(View(parent.context))
        }
    }

    override fun getItemViewType(position: Int): Int {
        // The type is chosen by the item's runtime class, so an item of any class other than these
        // four maps to -1.
        return when (dataList[position]) {
            is ProductEntity -> {
                TYPE_PRODUCT_DETAIL
            }

            is PaymentMethodWrapper -> {
                TYPE_PAYMENT_CHANNEL
            }

            is PaymentViewAllChannelEntity -> {
                TYPE_PAYMENT_VIEW_ALL_CHANNEL
            }

            is OfferEntity -> {
                TYPE_PAYMENT_OFFER
            }

            else -> {
                -1
            }
        }
    }

    override fun getItemCount(): Int = dataList.size

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        // Each branch pairs the holder with a safe cast of the item, so a holder meeting an item
        // of the wrong class is left as it was instead of throwing.
        when {
            holder is PaymentProductDetailViewHolder -> {
                (dataList[position] as? ProductEntity)?.apply {
                    holder.setData(this)
                }
            }

            holder is PaymentMethodViewHolder -> {
                (dataList[position] as? PaymentMethodWrapper)?.apply {
                    holder.setData(this, position)
                }
            }

            holder is PaymentViewAllChannelViewHolder -> {
                (dataList[position] as? PaymentViewAllChannelEntity)?.apply {
                    holder.setData(this, position)
                }
            }

            holder is PaymentOfferViewHolder -> {
                (dataList[position] as? OfferEntity)?.apply {
                    holder.setData(this)
                }
            }
        }
    }

    override fun onBindViewHolder(
        holder: RecyclerView.ViewHolder,
        position: Int,
        payloads: MutableList<Any>
    ) {
        // Without a payload the full bind runs; a payload only updates the price or the selection.
        if (payloads.isEmpty()) {
            // The base adapter's payload overload forwards to the two-argument bind above.
            super.onBindViewHolder(holder, position, payloads)
            return
        }
        when {
            holder is PaymentProductDetailViewHolder -> {
                (dataList[position] as? ProductEntity)?.apply {
                    holder.updatePrice(this)
                }
            }

            holder is PaymentMethodViewHolder -> {
                (dataList[position] as? PaymentMethodWrapper)?.apply {
                    holder.setSelected(this)
                }
            }

        }
    }

    inner class PaymentProductDetailViewHolder(private val v: PaymentProductDetailView) :
        RecyclerView.ViewHolder(v) {
        fun setData(productEntity: ProductEntity) {
            v.update(productEntity)
        }

        fun updatePrice(productEntity: ProductEntity) {
            v.updatePrice(productEntity.formatPrice, productEntity.originPrice)
        }
    }

    inner class PaymentOfferViewHolder(itemView: View) :
        RecyclerView.ViewHolder(itemView) {
        fun setData(offerEntity: OfferEntity) {
            val offerText = itemView.findViewById<TextView>(R.id.offer_text)
            val fmt = itemView.context.getString(R.string.tc_page_payment_offer_detail)
            // A percent sign is added to the offer value before it fills the resource format, so
            // an offer of 10 is inserted as 10%.
            offerText.text = String.format(fmt, "${offerEntity.offer}%")
        }
    }

    inner class PaymentViewAllChannelViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        private var data: PaymentViewAllChannelEntity? = null
        private var position: Int = -1

        init {
            // The listener is set once per holder and reads data and position at tap time, so a
            // recycled holder reports its latest bound item; before the first bind data is null
            // and taps are ignored.
            itemView.setOnClickListener {
                data?.apply {
                    itemClickListener.onViewAllPaymentChannelClick(it, this, position)
                }
            }
        }

        fun setData(paymentViewAllChannelEntity: PaymentViewAllChannelEntity, position: Int) {
            data = paymentViewAllChannelEntity
            this.position = position
            // The tracking event is sent on every bind, so it is sent again whenever the row is
            // rebound or scrolls back into view.
            CheckOutBusinessTrack.CheckoutPage.viewPaymentMethod("view_all_payment_methods")
        }
    }

    inner class PaymentMethodViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        private val channelName = itemView.findViewById<TextView>(R.id.channel_name)
        private val channelIcon = itemView.findViewById<ImageView>(R.id.channel_icon)
        private val channelHint = itemView.findViewById<TextView>(R.id.channel_hint)
        private val over = itemView.findViewById<View>(R.id.over)
        private val checkChannel = itemView.findViewById<View>(R.id.check_channel)

        private var data: PaymentMethodWrapper? = null
        private var position: Int = -1

        init {
            itemView.setOnClickListener {
                data?.apply {
                    itemClickListener.onPaymentChannelClick(it, this, position)
                }
            }
        }

        fun setData(paymentChannelEntity: PaymentMethodWrapper, position: Int) {
            data = paymentChannelEntity
            this.position = position
            channelName.text = paymentChannelEntity.paymentMethod.text
            val iconUrl = paymentChannelEntity.paymentMethod.icon ?: ""
            //load icon
            val imageLoader = Coil.imageLoader(channelIcon.context)
            val request = ImageRequest.Builder(channelIcon.context)
                .data(iconUrl)
                .target(channelIcon)
                .build()
            imageLoader.enqueue(request)
            // Selection and availability are applied on every full bind, because holders are
            // reused and would otherwise keep the previous channel's state.
            setSelected(paymentChannelEntity)
            if (paymentChannelEntity.paymentMethod.activated) {
                setAvailableChannel()
            } else {
                this.setUnavailableChannel()
            }
            CheckOutBusinessTrack.CheckoutPage.viewPaymentMethod(paymentChannelEntity.paymentMethod.method)
        }

        fun setSelected(paymentChannelEntity: PaymentMethodWrapper) {
            // This looks up check_channel again instead of using the cached field, but the id is
            // the same, and this is the only work the payload bind does for a channel row.
            itemView.findViewById<View>(R.id.check_channel).isSelected = paymentChannelEntity.selected
        }

        /**
         * Both states hide the hint view; they differ in text colour, in the visibility of the
         * over view, in the enabled flag and in the checkbox drawable.
         */
        private fun setAvailableChannel() {
            channelName.setTextColor(
                ContextCompat.getColor(
                    itemView.context,
                    com.taptap.payment.protocol.R.color.tc_TapInternational_Color_PrimaryWhite
                )
            )
            channelHint.visibility = View.GONE
            over.visibility = View.GONE
            itemView.isEnabled = true
            checkChannel.background =
                ContextCompat.getDrawable(itemView.context, R.drawable.tc_payment_channel_checkbox_bg)
        }

        private fun setUnavailableChannel() {
            channelName.setTextColor(
                ContextCompat.getColor(
                    itemView.context,
                    com.taptap.payment.protocol.R.color.tc_TapInternational_Color_Black40
                )
            )
            channelHint.visibility = View.GONE
            over.visibility = View.VISIBLE
            // A disabled item view does not fire its click listener, so an inactive channel cannot
            // be picked by tapping it.
            itemView.isEnabled = false
            checkChannel.background =
                ContextCompat.getDrawable(
                    itemView.context,
                    R.drawable.tc_payment_channel_checkbox_gray
                )
        }
    }

    class NotSupportedViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView)
}
