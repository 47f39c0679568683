/*
 * Runs PayPal vault approval through Braintree inside a web view and then confirms the nonce with
 * the backend. onCreate reads the order id and client token, wires up the web view and the
 * page-state collection, and on a first launch queues a task that starts the vault request while
 * the page shows LOADING. startActivity catches the SDK's browser launch and loads it in the web
 * view. A navigation to the return-link scheme is fed back to the SDK as this activity's intent
 * data. Results go through returnResult, which hands them to braintreeResultCallback and finishes.
 */
package com.taptap.payment.braintree

import android.annotation.SuppressLint
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.view.View
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient
import androidx.activity.addCallback
import androidx.activity.viewModels
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope
import com.braintreepayments.api.BraintreeClient
import com.braintreepayments.api.PayPalAccountNonce
import com.braintreepayments.api.PayPalClient
import com.braintreepayments.api.PayPalListener
import com.braintreepayments.api.PayPalVaultRequest
import com.braintreepayments.api.UserCanceledException
import com.taptap.payment.braintree.BraintreeWebActivityViewModel.PageState
import com.taptap.payment.protocol.INetReq
import com.taptap.payment.protocol.error.ErrorCode
import com.taptap.payment.protocol.error.PaymentException
import com.taptap.payment.protocol.track.ITapPayTechTrack
import com.taptap.sdk.kit.internal.utils.localize.TapLocalizeUtil
import com.taptap.sdk.servicemanager.utils.ServiceManagerComponent
import kotlinx.coroutines.CompletableJob
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

/**
 * The PayPal flow of BraintreeActivity for apps whose package name a return link cannot reach (it has
 * upper-case letters, and link schemes match case-sensitively): the approval page opens in this
 * activity's web view instead of a browser, and the web view catches the return link itself.
 */
class BraintreeWebActivity : AppCompatActivity(), PayPalListener {
    /**
     * Null when no tracker is registered; each tracking call is then skipped.
     */
    private val techTrack: ITapPayTechTrack? by ServiceManagerComponent.injectOrNull<ITapPayTechTrack>()

    private val netReq: INetReq? by ServiceManagerComponent.injectOrNull<INetReq>()

    /**
     * viewModels() keeps the task queue and page state across configuration changes.
     */
    private val viewModel: BraintreeWebActivityViewModel by viewModels()

    lateinit var loadingView: View
    lateinit var refreshView: View
    lateinit var webView: WebView

    /**
     * Built in onCreate from the token; while it is null, onReturnLink lets every link load
     * normally.
     */
    private var braintreeClient: BraintreeClient? = null
    private var paypalClient: PayPalClient? = null
    /**
     * Saved in onSaveInstanceState so that a recreated activity without extras recovers them.
     */
    private var orderId: String? = null
    private var token: String? = null

    /** Ends the LOADING state once the SDK hands over the approval page, or fails. */
    private var approvalPage: CompletableJob? = null

    fun returnResult(result: Throwable?) {
        braintreeResultCallback?.onResult(result)
        finish()
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        outState.putString(BraintreePayment.ARG_ORDER_KEY, orderId)
        outState.putString(BraintreePayment.ARG_TOKEN_KEY, token)
    }

    /**
     * The localized context makes this page's resources follow the SDK's language.
     */
    override fun attachBaseContext(newBase: Context) {
        super.attachBaseContext(TapLocalizeUtil.wrapperContext(newBase))
    }

    @SuppressLint("SetJavaScriptEnabled")
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.braintree_activity_web)
        loadingView = findViewById(R.id.braintree_web_loading)
        refreshView = findViewById(R.id.braintree_web_refresh)
        webView = findViewById(R.id.braintree_web_view)
        // Intent extras win, and saved state is used only when the intent lacks them.
        orderId = intent.extras?.getString(BraintreePayment.ARG_ORDER_KEY)
            ?: savedInstanceState?.getString(BraintreePayment.ARG_ORDER_KEY)
        token = intent.extras?.getString(BraintreePayment.ARG_TOKEN_KEY)
            ?: savedInstanceState?.getString(BraintreePayment.ARG_TOKEN_KEY)
        // With only the token present, for example, the tracked message reads
        // "payment_activity_intent_data_null, orderId is null, ".
        if (orderId == null || token == null) {
            techTrack?.setPaymentDurationEndType(
                "payment_activity_intent_data_null",
                "payment_activity_intent_data_null, " + (if (orderId == null) "orderId is null" else "") + ", " + (if (token == null) "token is null" else "")
            )
            returnResult(PaymentException(ErrorCode.PAYMENT_FAILED, "order or token is null"))
            return
        }
        techTrack?.setPaymentDurationOpenUrlTime()
        // The collection runs in the lifecycle scope, so it is cancelled when the activity is
        // destroyed.
        lifecycleScope.launch { viewModel.pageState.collect(PageStateCollector(this@BraintreeWebActivity)) }

        webView.settings.javaScriptEnabled = true
        webView.settings.domStorageEnabled = true
        webView.webViewClient = object : WebViewClient() {
            // Returning true keeps the web view from loading the URL, and false loads it normally.
            override fun shouldOverrideUrlLoading(view: WebView, request: WebResourceRequest): Boolean =
                onReturnLink(request.url)

            override fun onReceivedError(view: WebView, request: WebResourceRequest, error: WebResourceError) {
                // Only a main-frame error marks the page FAILED; a failing image or script does
                // not.
                if (request.isForMainFrame) viewModel.sendPageState(PageState.FAILED)
            }
        }
        refreshView.setOnClickListener {
            // The task returns null, so the queue does not wait for the reload before turning
            // COMPLETED.
            viewModel.runTask {
                webView.reload()
                null
            }
        }
        // Leaving the page before PayPal returned is a cancel.
        onBackPressedDispatcher.addCallback(this) {
            // Back walks the web history first, and cancels only from the first page.
            if (webView.canGoBack()) webView.goBack() else onPayPalFailure(UserCanceledException("User canceled PayPal."))
        }

        braintreeClient = BraintreeClient(this, token!!)
        braintreeClient!!.invalidateClientToken()
        paypalClient = PayPalClient(braintreeClient!!).apply {
            setListener(this@BraintreeWebActivity)
        }
        // Compared with true because the extras or the key may be absent.
        if (intent.extras?.getBoolean(BraintreePayment.ARG_LAUNCH_KEY) == true) {
            // Removed so that this intent starts the vault request only once.
            intent.removeExtra(BraintreePayment.ARG_LAUNCH_KEY)
            viewModel.runTask {
                // Returning this job keeps the queue LOADING until startActivity or
                // onPayPalFailure completes it.
                Job().also {
                    approvalPage = it
                    paypalClient?.tokenizePayPalAccount(this, PayPalVaultRequest())
                }
            }
        }
    }

    /**
     * The SDK opens the approval page through here, for a browser; it loads in the web view instead.
     */
    override fun startActivity(intent: Intent, options: Bundle?) {
        val url = intent.data
        // Only http or https VIEW intents go to the web view; anything else starts as usual.
        if (intent.action == Intent.ACTION_VIEW && (url?.scheme == "https" || url?.scheme == "http")) {
            webView.loadUrl(url.toString())
            approvalPage?.complete()
        } else {
            super.startActivity(intent, options)
        }
    }

    /**
     * PayPal's return link (success or cancel) goes back to the SDK as a browser's return would: as the
     * data of this activity's intent.
     */
    private fun onReturnLink(url: Uri): Boolean {
        val client = braintreeClient ?: return false
        // The comparison ignores case, so the scheme matches whatever letter case the link uses.
        if (!url.scheme.equals(client.getReturnUrlScheme(), ignoreCase = true)) return false
        // deliverBrowserSwitchResult reads this activity's intent, so the link must be set as its
        // data first.
        intent.data = url
        // Without a pending switch result the link is not handled and loads normally.
        val result = client.deliverBrowserSwitchResult(this) ?: return false
        // When neither a nonce nor an error arrives, a generic exception reports the failure.
        paypalClient?.onBrowserSwitchResult(result) { nonce, error ->
            if (nonce != null) onPayPalSuccess(nonce) else onPayPalFailure(error ?: Exception("no PayPal result"))
        }
        return true
    }

    override fun onPayPalSuccess(payPalAccountNonce: PayPalAccountNonce) {
        techTrack?.setPaymentDurationReturnUrlTime()
        // The backend call runs in the lifecycle scope, so if the activity is destroyed first,
        // nothing is reported.
        lifecycleScope.launch {
            techTrack?.confirmPurchaseRequestTime()
            val netReq = netReq ?: return@launch
            // The backend authorizes the order with the nonce's string; a failure and a success
            // each end the activity.
            netReq.authorOrder(orderId ?: "", payPalAccountNonce.string)
                .onFailure { e ->
                    techTrack?.setPaymentDurationEndType("confirm_error", e.message ?: "")
                    returnResult(e)
                }
                .onSuccess { returnResult(null) }
        }
    }

    override fun onPayPalFailure(error: Exception) {
        techTrack?.setPaymentDurationReturnUrlTime()
        // This also ends the approval wait when the failure comes before the page opened.
        approvalPage?.complete()
        returnResult(
            if (error is UserCanceledException) {
                techTrack?.setPaymentDurationEndType("user_cancel_purchase", error.message ?: "")
                PaymentException(ErrorCode.PAYMENT_CANCEL, "onPayPalFailure: UserCanceledException")
            } else {
                techTrack?.setPaymentDurationEndType("braintree_return_error", error.message ?: "")
                PaymentException(ErrorCode.PAYMENT_FAILED, error.message ?: "")
            }
        )
    }
}
