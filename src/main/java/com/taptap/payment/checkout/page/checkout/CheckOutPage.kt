/*
 * A checkout sheet that reads checkout parameters from the hosting activity's intent, builds a
 * fragment-scoped view model from them and collects its page state through PageStateCollector.
 * Payment items fill a RecyclerView; the item marked selected becomes the current method and
 * enables the pay button. Tapping pay opens the card-creation page when the Stripe capability
 * claims the method, and the pay page otherwise, passing the parameters in a bundle. Cancels and
 * errors go to the shared activity view model, and the adapter's list is saved into the view model
 * when the view is destroyed, so a recreated view skips the fetch.
 */
package com.taptap.payment.checkout.page.checkout

import android.content.Intent
import android.content.res.Configuration
import android.os.Bundle
import android.text.SpannableStringBuilder
import android.text.SpannedString
import android.text.Spanned
import android.text.TextPaint
import android.text.method.LinkMovementMethod
import android.text.style.ClickableSpan
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.activity.addCallback
import androidx.core.content.ContextCompat
import androidx.core.os.bundleOf
import androidx.fragment.app.activityViewModels
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.lifecycleScope
import androidx.navigation.fragment.findNavController
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.taptap.payment.checkout.R
import com.taptap.payment.checkout.api.bean.TapTapCheckOutParams
import com.taptap.payment.checkout.impl.CheckoutResult
import com.taptap.payment.checkout.initializer.TapCheckoutStarter
import com.taptap.payment.checkout.net.entity.PaymentItem
import com.taptap.payment.checkout.net.entity.PaymentMethodWrapper
import com.taptap.payment.checkout.net.entity.ProductEntity
import com.taptap.payment.checkout.page.PaymentActivityViewModel
import com.taptap.payment.checkout.page.base.BaseFragment
import com.taptap.payment.checkout.page.checkout.adapter.PaymentMethodAdapter
import com.taptap.payment.checkout.page.checkout.adapter.TapLinearItemDecoration
import com.taptap.payment.checkout.page.widget.LoadingWidget
import com.taptap.payment.checkout.track.CheckOutBusinessTrack.CheckoutPage
import com.taptap.payment.checkout.utils.DensityUtils
import com.taptap.payment.protocol.IStripeCapacity
import com.taptap.payment.protocol.bean.PaymentMethodBean
import com.taptap.payment.protocol.bean.TapPaymentResponseCode
import com.taptap.payment.protocol.error.PaymentException
import com.taptap.sdk.initializer.api.model.RegionType
import com.taptap.sdk.kit.internal.extensions.showToast
import com.taptap.sdk.servicemanager.utils.ServiceManagerComponent
import kotlinx.coroutines.flow.collectLatest

class CheckOutPage : BaseFragment(R.layout.tc_page_purchase) {

    //<editor-fold defaultstate="collapsed" desc="var">
    private val checkOutParams: TapTapCheckOutParams? by lazy(LazyThreadSafetyMode.NONE) {
        activity?.intent?.getParcelableExtra("checkout_params")
    }

    /**
     * Scoped to this fragment, so it outlives view recreation; its first access builds it through
     * the Factory with whatever parameters were read, including null.
     */
    val viewModel by lazy(LazyThreadSafetyMode.NONE) {
        ViewModelProvider(
            this,
            CheckOutPageViewModel.Factory(checkOutParams)
        )[CheckOutPageViewModel::class.java]
    }

    /**
     * Shared with the host activity; results and cancels sent here leave this page.
     */
    private val activityViewModel by activityViewModels<PaymentActivityViewModel>()

    private var closeView: ImageView? = null
    private var rootView: View? = null
    private var payView: TextView? = null
    private var termsView: TextView? = null

    /**
     * Null when no IStripeCapacity is registered, and then the pay button always leads to the pay
     * page.
     */
    private val stripeCapacity by ServiceManagerComponent.injectOrNull<IStripeCapacity>()

    private val paymentMethodAdapter by lazy(LazyThreadSafetyMode.NONE) {
        PaymentMethodAdapter(itemClickListener = PaymentMethodItemClickListener(this))
    }

    var paymentDetailsView: RecyclerView? = null
    internal var loadingWidget: LoadingWidget? = null

    /**
     * Set by updateCurrentPaymentMethod and read by the pay button; while it is null, tapping pay
     * only shows a toast.
     */
    var currentSelectedPaymentMethod: PaymentMethodWrapper? = null
    var lastSelectedPaymentMethod: PaymentMethodWrapper? = null
    //</editor-fold>

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        // In portrait the loading widget takes 70% of screen height (a 2000 px screen gives 1400
        // px); in any other orientation it fills the parent.
        return super.onCreateView(inflater, container, savedInstanceState).apply {
            loadingWidget = findViewById(R.id.loading_widget)
            when (resources.configuration.orientation) {
                Configuration.ORIENTATION_PORTRAIT -> loadingWidget?.layoutParams?.height =
                    (DensityUtils.getScreenHeight(requireContext()) * .7f).toInt()

                else -> loadingWidget?.layoutParams?.height =
                    ViewGroup.LayoutParams.MATCH_PARENT
            }
        }
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        CheckoutPage.viewDialog()
        // Without parameters nothing is wired up. The escaped dollar sign keeps the name literal,
        // so the message reads "Illegal argument $checkOutParams: null".
        if (checkOutParams == null) {
            activityViewModel.sendCheckoutResult(
                CheckoutResult.Failed(
                    TapPaymentResponseCode.ILLEGAL_ARGUMENT,
                    "Illegal argument \$checkOutParams: $checkOutParams"
                )
            )
            return
        }
        initView(view)
        observerData()
        // A non-empty list means data was saved in onDestroyView of an earlier view, so the fetch
        // is skipped.
        if (viewModel.savedRestoreData.isEmpty()) {
            requestData()
        }
    }

    private fun navToPayPage(paymentMethodBean: PaymentMethodBean) {
        CheckoutPage.clickBuy(paymentMethodBean.method, true)
        // The pay page receives the checkout parameters and the chosen method.
        findNavController().navigate(
            R.id.toPayPage, bundleOf(
                "checkout_params" to checkOutParams,
                "payment_method" to paymentMethodBean,
            )
        )
    }

    private fun navToCreateNewCardPage(paymentMethodBean: PaymentMethodBean) {
        CheckoutPage.navToCreateNewPage(true)
        // The product entry is the first ProductEntity in the adapter list, or null if there is
        // none; the height is 0 while the root view has not been laid out.
        findNavController().navigate(
            R.id.toCreateNewCardPage, bundleOf(
                "product_detail" to paymentMethodAdapter.dataList.firstOrNull { it is ProductEntity },
                "layout_height" to (rootView?.height ?: 0),
                "payment_method" to paymentMethodBean,
                "checkout_params" to checkOutParams
            )
        )
    }

    private fun observerData() {
        // Collection pauses below STARTED, and collectLatest cancels the handling of a state as
        // soon as a newer one arrives.
        lifecycleScope.launchWhenStarted {
            viewModel.pageState.collectLatest(PageStateCollector(this@CheckOutPage))
        }
    }

    private fun initView(view: View) {
        rootView = view.findViewById(R.id.root)
        paymentDetailsView = view.findViewById(R.id.payment_details)
        payView = view.findViewById(R.id.pay)
        termsView = view.findViewById(R.id.terms)
        closeView = view.findViewById(R.id.close)
        // Tied to the view lifecycle, so the back callback is removed along with the view; back
        // then cancels the purchase like the close button.
        requireActivity().onBackPressedDispatcher.addCallback(viewLifecycleOwner) {
            purchaseCancel()
        }
        paymentDetailsView?.apply {
            layoutManager = LinearLayoutManager(requireContext())
            adapter = paymentMethodAdapter
            addItemDecoration(
                TapLinearItemDecoration(
                    ContextCompat.getColor(
                        requireContext(),
                        com.taptap.payment.protocol.R.color.tc_TapInternational_Color_Divider
                    )
                )
            )
        }
        closeView?.setOnClickListener {
            purchaseCancel()
        }
        // The Stripe check runs only for a non-null method; when the capability is missing, the
        // comparison with true fails and the pay page is used.
        payView?.setOnClickListener {
            val paymentMethodBean = currentSelectedPaymentMethod?.paymentMethod
            if (paymentMethodBean != null) {
                if (stripeCapacity?.isStripePaymentMethod(paymentMethodBean.method) == true) {
                    navToCreateNewCardPage(paymentMethodBean)
                } else {
                    navToPayPage(paymentMethodBean)
                }
            } else {
                // The click is tracked with an empty method name and a false flag before the user
                // is asked to pick a method.
                CheckoutPage.clickBuy("", false)
                showToast(getString(R.string.tc_page_purchase_select_a_payment_method))
            }
        }
        loadingWidget?.apply {
            // Retry from the loading widget's error state starts the checkout request again.
            setRetryListener {
                requestData()
            }
        }
        updatePaymentTerms()
    }

    /**
     * Records the chosen method and pushes its price into the adapter so that the displayed amount
     * follows the selection.
     */
    fun updateCurrentPaymentMethod(paymentMethodWrapper: PaymentMethodWrapper) {
        this.currentSelectedPaymentMethod = paymentMethodWrapper
        // The price may be null when the payment method has none.
        paymentMethodWrapper.paymentMethod?.price?.let { paymentMethodAdapter.notifyPrice(it) }
    }

    private fun requestData() {
        viewModel.checkOut()
    }

    /**
     * Marks loading as complete and replaces the adapter list. The first PaymentMethodWrapper with
     * selected set becomes current and the pay button is enabled; when none is selected, the
     * button is dimmed to half opacity and disabled.
     */
    fun showContent(paymentInfo: List<PaymentItem>) {
        loadingWidget?.switchState(LoadingWidget.PageState.Completed)
        paymentMethodAdapter.setList(paymentInfo)
        paymentInfo.filterIsInstance<PaymentMethodWrapper>().firstOrNull { it.selected }
            ?.let {
                updateCurrentPaymentMethod(it)
                payView?.alpha = 1f
                payView?.isEnabled = true
            } ?: run {
            payView?.alpha = .5f
            payView?.isEnabled = false
        }
        CheckoutPage.pageView()
    }

    private fun updatePaymentTerms() {
        // In the CN region the terms line is hidden and no spans are built.
        if (TapCheckoutStarter.region == RegionType.CN) {
            termsView?.visibility = View.GONE
            return
        }
        termsView?.visibility = View.VISIBLE
        val termsSpan = object : ClickableSpan() {
            // Both links are drawn in the body colour and underlined instead of the default link
            // style.
            override fun updateDrawState(ds: TextPaint) {
                ds.color =
                    ContextCompat.getColor(
                        requireContext(),
                        com.taptap.payment.protocol.R.color.tc_TapInternational_Color_White_Body
                    )
                ds.isUnderlineText = true
            }

            override fun onClick(widget: View) {
                Intent(requireActivity(), PaymentWebViewActivity::class.java).apply {
                    putExtra(
                        "intent_params_title",
                        requireContext().getString(R.string.tc_page_payment_terms_title)
                    )
                    putExtra(
                        "intent_params_url",
                        "https://www.paystore.example/doc/terms/"
                    )
                }.let { intent ->
                    startActivity(intent)
                }
            }
        }
        val refundSpan = object : ClickableSpan() {
            override fun updateDrawState(ds: TextPaint) {
                ds.color =
                    ContextCompat.getColor(
                        requireContext(),
                        com.taptap.payment.protocol.R.color.tc_TapInternational_Color_White_Body
                    )
                ds.isUnderlineText = true
            }

            override fun onClick(widget: View) {
                Intent(requireActivity(), PaymentWebViewActivity::class.java).apply {
                    putExtra(
                        "intent_params_title",
                        requireContext().getString(R.string.tc_page_payment_refund_policy_title)
                    )
                    putExtra(
                        "intent_params_url",
                        "https://support.paystore.example/articles/refund-policy"
                    )
                }.let { intent ->
                    startActivity(intent)
                }
            }
        }
        // Without LinkMovementMethod the TextView would not pass taps on to the ClickableSpans.
        termsView?.movementMethod = LinkMovementMethod.getInstance()
        termsView?.text =
            SpannableStringBuilder()
                .apply {
                    append(getString(R.string.tc_page_payment_terms_refund_policy_pefix))
                    // lenBefore marks where each link starts: with a 10-character prefix and a
                    // 5-character title, the terms span covers [10, 15).
                    var lenBefore = this.length
                    append(getString(R.string.tc_page_payment_terms_title))
                    setSpan(termsSpan, lenBefore, this.length, Spanned.SPAN_INCLUSIVE_EXCLUSIVE)
                    // The suffix is padded with a space on both sides so that it does not touch
                    // either link.
                    append(" ${getString(R.string.tc_page_payment_terms_refund_policy_suffix)} ")
                    lenBefore = this.length
                    append(getString(R.string.tc_page_payment_refund_policy_title))
                    setSpan(refundSpan, lenBefore, this.length, Spanned.SPAN_INCLUSIVE_EXCLUSIVE)
                }.let {
                    // The result is frozen into an immutable SpannedString before it is assigned.
                    SpannedString(it)
                }
    }

    private fun purchaseCancel() {
        // Reports the cancel first and then finishes the whole activity, not just this fragment.
        activityViewModel.sendCheckoutResult(CheckoutResult.Cancel())
        requireActivity().finish()
    }

    /**
     * Converts the exception code with to() and uses an empty message when there is none; the
     * activity is not finished here.
     */
    fun purchaseError(paymentException: PaymentException) {
        activityViewModel.sendCheckoutResult(
            CheckoutResult.Failed(
                paymentException.code.to(),
                paymentException.message ?: ""
            )
        )
    }

    override fun onDestroyView() {
        // Records the page time, then saves the current list before the view is torn down, so
        // onViewCreated finds it and skips the fetch.
        CheckoutPage.pageTime()
        viewModel.saveRestoreData(paymentMethodAdapter.dataList)
        super.onDestroyView()
    }

}
