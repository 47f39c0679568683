/*
 * Shows a screen where the user enters a new card and goes on to the purchase result. Product
 * details, layout height, payment method and checkout params are read lazily from the fragment
 * arguments. onCreateView sets the root to the passed height in portrait and to full height
 * otherwise. onViewCreated inserts the card-entry view supplied by the optional Stripe capacity
 * service into the content layout, fills in the product header, and wires the close and pay
 * buttons. The widget's validity callback enables the pay button. Tracking events fire on view
 * creation, on each pay attempt and when the view is destroyed.
 */
package com.taptap.payment.checkout.page.newcard

import android.content.res.Configuration
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.content.res.ResourcesCompat
import androidx.core.os.bundleOf
import androidx.core.view.isVisible
import androidx.navigation.fragment.findNavController
import com.taptap.payment.checkout.R
import com.taptap.payment.checkout.api.bean.TapTapCheckOutParams
import com.taptap.payment.checkout.net.entity.ProductEntity
import com.taptap.payment.checkout.page.base.BaseFragment
import com.taptap.payment.checkout.page.checkout.adapter.PaymentProductDetailView
import com.taptap.payment.checkout.track.CheckOutBusinessTrack
import com.taptap.payment.checkout.utils.DensityUtils
import com.taptap.payment.protocol.INewCreditCardWidget
import com.taptap.payment.protocol.IStripeCapacity
import com.taptap.payment.protocol.bean.PaymentMethodBean
import com.taptap.sdk.kit.internal.utils.dip
import com.taptap.sdk.servicemanager.utils.ServiceManagerComponent

class CreateNewCardPage :
    BaseFragment(R.layout.tc_page_create_new_card) {

    /**
     * This is null when no implementation is registered; then no card view is added, and the pay
     * click returns early without navigating.
     */
    private val stripeCapacity: IStripeCapacity? by ServiceManagerComponent.injectOrNull()

    private var closeView: ImageView? = null
    private var productDetailView: PaymentProductDetailView? = null

    private var createNewCardView: INewCreditCardWidget? = null

    private var payView: TextView? = null

    private val productDetails: ProductEntity? by lazy(LazyThreadSafetyMode.NONE) {
        arguments?.getParcelable("product_detail")
    }

    /**
     * Bundle.getInt gives 0 for a missing key, so the 200dp fallback applies only when there is no
     * arguments bundle at all.
     */
    private val layoutHeight: Int by lazy(LazyThreadSafetyMode.NONE) {
        arguments?.getInt("layout_height") ?: DensityUtils.dpToPx(200f).toInt()
    }

    private val paymentMethod: PaymentMethodBean? by lazy(LazyThreadSafetyMode.NONE) {
        arguments?.getParcelable("payment_method")
    }

    private val checkOutParams: TapTapCheckOutParams? by lazy(LazyThreadSafetyMode.NONE) {
        arguments?.getParcelable("checkout_params")
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        val rootView = super.onCreateView(inflater, container, savedInstanceState)
        if (requireActivity().resources.configuration.orientation == Configuration.ORIENTATION_PORTRAIT) {
            // The root may not have layout params yet; in that case it is returned unsized.
            val params = rootView.layoutParams ?: return rootView
            params.height = layoutHeight
        } else {
            rootView.layoutParams.height = ViewGroup.LayoutParams.MATCH_PARENT
        }
        return rootView
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        closeView = view.findViewById(R.id.close)
        productDetailView = view.findViewById(R.id.product_detail)
        payView = view.findViewById(R.id.pay)
        // The widget reference is kept even if its view is not a View, so validation and the
        // callback still go through it.
        stripeCapacity?.getNewCreditCardWidget()?.let {
            createNewCardView = it
            val contentView = it.getView(requireContext()) as? View ?: return@let
            contentView.id = R.id.tc_create_new_card_view
            contentView.background = ResourcesCompat.getDrawable(
                contentView.resources,
                R.drawable.tc_payment_stripe_create_card_bg,
                null
            )
            val params =
                ConstraintLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT
                )
            // The view gets 16dp side margins and 12dp side padding with 24dp bottom padding, and
            // is constrained to sit directly below add_card_info_bg.
            params.marginStart = 16.dip
            params.marginEnd = 16.dip
            contentView.setPadding(
                12.dip,
                0,
                12.dip,
                24.dip,
            )
            params.topToBottom = R.id.add_card_info_bg
            view.findViewById<ConstraintLayout>(R.id.content).addView(
                contentView,
                params
            )
        }
        CheckOutBusinessTrack.CreateNewPage.pageView()
        CheckOutBusinessTrack.CreateNewPage.viewDialog()
        // This local copy lets the null check smart-cast the lazily delegated property.
        val productDetails = productDetails
        if (productDetails == null) {
            productDetailView?.isVisible = false
        } else {
            productDetailView?.isVisible = true
            productDetailView?.update(productDetails)
        }
        closeView?.setOnClickListener {
            findNavController().navigateUp()
        }
        // Only a card widget whose fields all validate leads on to the result page, with the card
        // params on the payment method.
        payView?.setOnClickListener {
            (createNewCardView ?: return@setOnClickListener).let {
                // If the fields are valid but paymentMethod is null, no params are set and no
                // clickBuy event is sent, yet navigation still happens.
                if (it.validateAllFields()) {
                    paymentMethod?.let { method ->
                        method.setStripeNewCardParams(it.getCreditCardParams())
                        CheckOutBusinessTrack.CreateNewPage.clickBuy(true)
                    }
                } else {
                    CheckOutBusinessTrack.CreateNewPage.clickBuy(false)
                    return@setOnClickListener
                }
            }

            // The same paymentMethod instance is forwarded, now carrying the card params set
            // above, together with the checkout params.
            findNavController().navigate(R.id.newCardToPurchaseResultPage, bundleOf(
                "checkout_params" to checkOutParams,
                "payment_method" to paymentMethod,
            ))
        }
        // An invalid card dims the pay button to half alpha and disables it; a valid card restores
        // full alpha and enables it.
        createNewCardView?.setCardValidCallback {
            payView?.alpha = if (it) 1f else 0.5f
            payView?.isEnabled = it
        }
    }

    override fun onDestroyView() {
        // Page time is tracked before the base class tears down the view.
        CheckOutBusinessTrack.CreateNewPage.pageTime()
        super.onDestroyView()
    }
}
