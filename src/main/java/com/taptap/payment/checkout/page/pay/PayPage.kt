/*
 * Hosts the payment result screen: it starts the payment through a fragment-scoped view model and
 * switches between progress, success and error view groups as purchase states arrive. Each live
 * state change is tracked for analytics, and terminal states are reported to the activity-wide
 * view model. Close, back and a countdown all funnel into paymentFinish, which ends the activity
 * only once the saved status is succeed or error. After view recreation, the UI is rebuilt from
 * the view model's saved status without re-sending results.
 */
package com.taptap.payment.checkout.page.pay

import android.animation.ValueAnimator
import android.os.Bundle
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.activity.OnBackPressedCallback
import androidx.core.view.isVisible
import androidx.fragment.app.activityViewModels
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.lifecycleScope
import com.airbnb.lottie.LottieAnimationView
import com.taptap.payment.checkout.R
import com.taptap.payment.checkout.api.bean.TapTapCheckOutParams
import com.taptap.payment.checkout.impl.CheckoutResult
import com.taptap.payment.checkout.net.entity.PurchaseStatusEnum
import com.taptap.payment.checkout.page.PaymentActivityViewModel
import com.taptap.payment.checkout.page.base.BaseFragment
import com.taptap.payment.checkout.track.CheckOutBusinessTrack
import com.taptap.payment.protocol.IStripeCapacity
import com.taptap.payment.protocol.bean.PaymentMethodBean
import com.taptap.payment.protocol.bean.TapPaymentResponseCode
import com.taptap.payment.protocol.bean.TapTapTransaction
import com.taptap.payment.protocol.error.ErrorCode
import com.taptap.payment.protocol.error.PaymentException
import com.taptap.payment.protocol.error.toErrorText
import com.taptap.payment.protocol.utils.safeRun
import com.taptap.sdk.core.DBService
import com.taptap.sdk.core.TapTapPurchasedEvent
import com.taptap.sdk.servicemanager.utils.ServiceManagerComponent
import kotlinx.coroutines.flow.collectLatest

internal class PayPage : BaseFragment(R.layout.tc_page_payment_result) {

    private var rootView: View? = null
    private var paySucceedView: LottieAnimationView? = null
    private var closeView: ImageView? = null
    private var gotItView: TextView? = null
    private var errorTextView: TextView? = null
    private var progressGroup: View? = null
    private var succeedGroup: View? = null
    private var errorGroup: View? = null
    private var progress: LottieAnimationView? = null

    /**
     * Either service may be absent; every use goes through a null-safe call, so a missing service
     * skips the Stripe check or purchase tracking instead of failing.
     */
    private val stripeCapacity: IStripeCapacity? by ServiceManagerComponent.injectOrNull<IStripeCapacity>()
    private val dbService: DBService? by ServiceManagerComponent.injectOrNull<DBService>()


    /**
     * Read from fragment arguments on first access; yields null when the argument is missing.
     */
    private val checkOutParams: TapTapCheckOutParams? by lazy(LazyThreadSafetyMode.NONE) {
        arguments?.getParcelable("checkout_params")
    }
    private val paymentMethod: PaymentMethodBean? by lazy(LazyThreadSafetyMode.NONE) {
        arguments?.getParcelable("payment_method")
    }

    /**
     * The checkout params reach the view model through its factory. The provider returns the same
     * instance across configuration changes, which is what lets savePurchaseStatus survive view
     * recreation.
     */
    private val viewModel: PayPageViewModel by lazy(LazyThreadSafetyMode.NONE) {
        ViewModelProvider(this, PayPageViewModel.Factory(checkOutParams)).get(
            PayPageViewModel::class.java
        )
    }

    private val activityViewModel by activityViewModels<PaymentActivityViewModel>()

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Payment is started before the collectors below are launched; the states it produces are
        // consumed once the view reaches STARTED.
        viewModel.pay(requireActivity(), paymentMethod)
        CheckOutBusinessTrack.StatusPage.pageView()
        initView(view)
        // Collection pauses while the view lifecycle is below STARTED. collectLatest cancels an
        // unfinished handler when a newer state arrives.
        viewLifecycleOwner.lifecycleScope.launchWhenStarted {
            viewModel.purchaseStateChangeEvent.collectLatest {
                updatePurchaseState(it)
            }
        }
        viewLifecycleOwner.lifecycleScope.launchWhenStarted {
            // Each delayFinish emission goes through paymentFinish, so it still has no effect
            // unless the saved status is terminal.
            viewModel.delayFinish.collectLatest {
                paymentFinish()
            }
        }
        // Restore the UI from the last saved purchase status
        rootView?.post {
            // Unlike updatePurchaseState, this restore path only redraws and sends no tracking or
            // checkout result. Confirming is the only state that also re-issues the confirm
            // request. Posting defers the work until after the root view is laid out.
            when (val it = viewModel.savePurchaseStatus) {
                is PurchaseStatusEnum.PurchaseProcessing, is PurchaseStatusEnum.Init -> {
                    refreshProgressionUI()
                }
                is PurchaseStatusEnum.PurchaseSucceed -> {
                    refreshSucceedUI()
                }
                is PurchaseStatusEnum.PurchaseError -> {
                    refreshFailedUI(it.throwable)
                }
                is PurchaseStatusEnum.PurchaseConfirming -> {
                    refreshProgressionUI()
                    confirmPaymentResult(it.tapTapTransaction, it.channel)
                }
                else -> {}
            }
        }
    }


    private fun initView(view: View) {
        // A missing id leaves the field null, and every later use skips it through a safe call.
        rootView = view.findViewById(R.id.root)
        paySucceedView = view.findViewById(R.id.pay_succeed)
        closeView = view.findViewById(R.id.close)
        gotItView = view.findViewById(R.id.got_it)
        errorTextView = view.findViewById(R.id.error_text)
        progressGroup = view.findViewById(R.id.progress_group)
        succeedGroup = view.findViewById(R.id.succeed_group)
        errorGroup = view.findViewById(R.id.error_group)
        progress = view.findViewById(R.id.progress)

        // The callback is bound to the view lifecycle and is always enabled, so back never pops
        // the fragment. During processing or confirming, a back press does nothing because
        // paymentFinish ignores non-terminal states.
        requireActivity().onBackPressedDispatcher.addCallback(viewLifecycleOwner,
            object : OnBackPressedCallback(true) {
                override fun handleOnBackPressed() {
                    paymentFinish()
                }
            })

        paySucceedView?.apply {
            setAnimation("tc_pay_succeed_anim.json")
            speed = 0.7f
            repeatCount = 0
        }

        progress?.apply {
            setAnimation("tc_pay_processing_anim.json")
            speed = 0.7f
            // The loader loops until it is cancelled by the success or failure refresh or by
            // onDestroyView.
            repeatCount = ValueAnimator.INFINITE
        }

        closeView?.setOnClickListener {
            paymentFinish()
        }

        gotItView?.setOnClickListener {
            paymentFinish()
        }
    }

    /**
     * Handles live transitions. Besides redrawing, success and error also track analytics and
     * report the result, while confirming only starts confirmation and leaves the current UI as it
     * is.
     */
    private fun updatePurchaseState(paymentStatusEnum: PurchaseStatusEnum) {
        when (paymentStatusEnum) {
            is PurchaseStatusEnum.PurchaseProcessing, PurchaseStatusEnum.Init -> {
                handleProgressing()
            }
            is PurchaseStatusEnum.PurchaseSucceed -> {
                handleSucceed(paymentStatusEnum.tapTapTransaction, paymentStatusEnum.channel)
            }
            is PurchaseStatusEnum.PurchaseError -> {
                handleError(paymentStatusEnum.throwable, paymentStatusEnum.channel)
            }
            is PurchaseStatusEnum.PurchaseConfirming -> {
                confirmPaymentResult(paymentStatusEnum.tapTapTransaction, paymentStatusEnum.channel)
            }
            else -> {}
        }
    }


    private fun handleProgressing() {
        CheckOutBusinessTrack.StatusPage.viewState("payment_loading_dialog")
        refreshProgressionUI()
    }

    private fun refreshProgressionUI() {
        progressGroup?.isVisible = true
        succeedGroup?.isVisible = false
        errorGroup?.isVisible = false
        progress?.playAnimation()
    }

    private fun handleSucceed(tapTapTransaction: TapTapTransaction, method: PaymentMethodBean) {
        CheckOutBusinessTrack.StatusPage.viewState("payment_successful_dialog")
        // Comparing with true treats a missing Stripe service as a non-Stripe method, so the
        // add-card result is recorded only when the service confirms Stripe.
        if (stripeCapacity?.isStripePaymentMethod(method.method) == true) {
            CheckOutBusinessTrack.StatusPage.addCardResult(true, "")
        }
        CheckOutBusinessTrack.StatusPage.paymentResult(method.method.orEmpty(), true, "")
        refreshSucceedUI()
        // Starts a two-second countdown whose completion, delivered as delayFinish, closes the
        // page automatically.
        viewModel.startCountDown(2000L)
        sendCheckoutResult(CheckoutResult.Succeed(tapTapTransaction))

        // The stored amount is divided by 10000, so 129900 becomes 12.99; a missing price is
        // tracked as 0.0.
        val priceAmount = (tapTapTransaction.price?.amount ?: 0L) / 10000.0

        dbService?.trackPaymentPurchase(
            TapTapPurchasedEvent(
                tapTapTransaction.transactionId,
                tapTapTransaction.referenceOrderId,
                priceAmount,
                tapTapTransaction.price?.currency,
                "TapTapPayment",
                null
            )
        )
    }

    /**
     * The loader is cancelled after the success animation starts, so only the success group stays
     * visible and animating.
     */
    private fun refreshSucceedUI() {
        progressGroup?.isVisible = false
        succeedGroup?.isVisible = true
        errorGroup?.isVisible = false
        paySucceedView?.playAnimation()
        progress?.cancelAnimation()
    }

    private fun handleError(error: Throwable?, method: PaymentMethodBean?) {
        CheckOutBusinessTrack.StatusPage.viewState("payment_failed_dialog")
        refreshFailedUI(error)
        // A null error or any error that is not a PaymentException is reported under
        // NETWORK_ERROR, so for example a plain IOException is tracked with that code's name.
        val code = (error as? PaymentException)?.code ?: ErrorCode.NETWORK_ERROR
        if (stripeCapacity?.isStripePaymentMethod(method?.method) == true) {
            CheckOutBusinessTrack.StatusPage.addCardResult(false, code.name)
        }
        CheckOutBusinessTrack.StatusPage.paymentResult(method?.method.orEmpty(), false, code.name)

        errorTextView?.text = code.toErrorText(error?.message, requireContext())
        // A user cancellation is reported as Cancel and carries no message. Any other code is
        // reported as Failed with the error message, or an empty string when the message is null.
        if (code.to().value == TapPaymentResponseCode.USER_CANCELED.value) {
            sendCheckoutResult(CheckoutResult.Cancel())
        } else {
            sendCheckoutResult(
                CheckoutResult.Failed(code.to(), error?.message.orEmpty())
            )
        }
    }

    /**
     * Also used by the restore path, so the error text is rebuilt from the saved throwable with
     * the same NETWORK_ERROR fallback.
     */
    private fun refreshFailedUI(error: Throwable?) {
        val code = (error as? PaymentException)?.code ?: ErrorCode.NETWORK_ERROR
        progress?.cancelAnimation()
        errorTextView?.text = code.toErrorText(error?.message, requireContext())
        progressGroup?.isVisible = false
        succeedGroup?.isVisible = false
        errorGroup?.isVisible = true
    }

    private fun sendCheckoutResult(result: CheckoutResult) {
        activityViewModel.sendCheckoutResult(result)
    }

    /**
     * requireContext throws if the fragment is no longer attached when confirmation is started.
     */
    private fun confirmPaymentResult(
        transaction: TapTapTransaction,
        paymentMethod: PaymentMethodBean
    ) {
        viewModel.confirm(
            requireContext(),
            transaction,
            paymentMethod
        )
    }

    private fun paymentFinish() {
        // Only terminal states finish the activity; Init, Processing and Confirming silently
        // ignore close, got-it, back and countdown. safeRun wraps the finish call, and a detached
        // fragment yields a null activity, so nothing happens.
        when (viewModel.savePurchaseStatus) {
            is PurchaseStatusEnum.PurchaseError,
            is PurchaseStatusEnum.PurchaseSucceed -> {
                safeRun {
                    activity?.finish()
                }
            }
        }
    }

    /**
     * Records the page's display time and stops both animations when the view is torn down.
     */
    override fun onDestroyView() {
        super.onDestroyView()
        CheckOutBusinessTrack.StatusPage.pageTime()
        paySucceedView?.cancelAnimation()
        progress?.cancelAnimation()
    }
}
