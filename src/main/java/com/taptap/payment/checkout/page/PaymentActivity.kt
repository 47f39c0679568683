/*
 * Hosts the checkout flow. It obtains the activity-scoped view model, makes sure the user is
 * logged in, and only then attaches the navigation graph. Login failure, login cancel and a
 * cancelling outside tap each send a CheckoutResult through the view model. Results collected from
 * its flow while started are passed to onCheckoutResult. paymentComplete changes an outside tap
 * from cancelling to simply closing the page.
 */
package com.taptap.payment.checkout.page

import android.content.Context
import android.os.Bundle
import android.view.View
import android.view.WindowManager
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.lifecycleScope
import androidx.navigation.NavController
import androidx.navigation.fragment.NavHostFragment
import com.taptap.payment.checkout.R
import com.taptap.payment.checkout.api.bean.TapTapCheckOutParams
import com.taptap.payment.checkout.impl.CheckoutResult
import com.taptap.payment.checkout.page.base.BaseActivity
import com.taptap.payment.checkout.track.CheckOutBusinessTrack
import com.taptap.payment.checkout.track.CheckOutTechnologyTrack
import com.taptap.payment.checkout.utils.KeyboardUtil
import com.taptap.payment.protocol.bean.TapPaymentResponseCode
import com.taptap.payment.protocol.utils.TapPaymentLoginUtils
import com.taptap.payment.protocol.utils.report
import com.taptap.sdk.kit.internal.callback.TapTapCallback
import com.taptap.sdk.kit.internal.exception.TapTapException
import kotlinx.coroutines.flow.collectLatest
import org.json.JSONObject

/**
 * 收银台主页面，负责登录并启动导航图
 **/
class PaymentActivity : BaseActivity(R.layout.tc_activity_payment) {

    /**
     * Extra data from the checkout params, or an empty string when the params or their extData are
     * missing.
     */
    internal val extra: String by lazy(LazyThreadSafetyMode.NONE) {
        checkOutParams?.extData ?: ""
    }

    private val rootView: View by lazy(LazyThreadSafetyMode.NONE) { findViewById(R.id.root) }
    private val mainView: View by lazy(LazyThreadSafetyMode.NONE) { findViewById(R.id.main) }

    /**
     * LazyThreadSafetyMode.NONE has no synchronization, so these lazy values should be read only
     * on the main thread.
     */
    private val checkOutParams: TapTapCheckOutParams? by lazy(LazyThreadSafetyMode.NONE) {
        intent.getParcelableExtra("checkout_params")
    }

    private var paymentViewModel: PaymentActivityViewModel? = null
    internal var paymentComplete = false
    /**
     * Stays null until showContent runs. Before that, the outside-tap check compares null with the
     * result page id, the comparison is unequal, and the tap is treated as a cancel.
     */
    private var navigationController: NavController? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Scoped to this activity, so the same instance survives configuration changes.
        paymentViewModel = ViewModelProvider(this)[PaymentActivityViewModel::class.java]

        CheckOutBusinessTrack.paymentPageLoad()

        // Pan mode shifts the window to keep the focused field visible instead of resizing the
        // layout.
        window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN)

        requestLogin()

        // 屏蔽事件
        mainView.setOnClickListener { }

        // The empty listener on the main content consumes its taps, so only taps outside it reach
        // here. A finished payment just closes the page, and a tap on the result page is ignored.
        // Otherwise an open keyboard is hidden first, and only a later tap cancels.
        rootView.setOnClickListener {
            if (paymentComplete) {
                finish()
            } else {
                if (navigationController?.currentDestination?.id != R.id.payment_result_page) {
                    if (KeyboardUtil.isSoftShowing(this)) {
                        KeyboardUtil.hideSoftInput(it)
                    } else {
                        CheckOutTechnologyTrack.SessionDuration.sessionEndTime(
                            result = "USER_CANCELED",
                            message = "User canceled"
                        )
                        paymentViewModel?.sendCheckoutResult(CheckoutResult.Cancel())
                        finish()
                    }
                }
            }
        }

        // launchWhenStarted pauses collection while the activity is stopped. collectLatest
        // abandons handling of an older result when a newer one arrives.
        lifecycleScope.launchWhenStarted {
            paymentViewModel?.checkoutResultFlow?.collectLatest { result ->
                onCheckoutResult(this@PaymentActivity, result)
            }
        }
    }

    private fun requestLogin() {
        val listener = object : TapTapCallback<String> {
            override fun onSuccess(result: String) {
                // The login result is parsed as JSON. optString gives an empty string when openid
                // is absent, and showContent still runs.
                val openId = JSONObject(result).optString("openid")
                showContent(openId)
                CheckOutBusinessTrack.paymentLoginSucceedResult(openId)
            }

            override fun onFail(exception: TapTapException) {
                exception.report()
                CheckOutBusinessTrack.paymentLoginFailedResult()
                paymentViewModel?.sendCheckoutResult(
                    CheckoutResult.Failed(
                        TapPaymentResponseCode.LOGIN_ERROR,
                        exception.message ?: "User login error"
                    )
                )
            }

            override fun onCancel() {
                super.onCancel()
                CheckOutBusinessTrack.paymentLoginCancelResult()
                paymentViewModel?.sendCheckoutResult(
                    CheckoutResult.Failed(
                        TapPaymentResponseCode.LOGIN_CANCEL,
                        "User login cancel"
                    )
                )
            }
        }

        // A non-blank cached openId skips login and attaches the graph right away. Otherwise the
        // graph is set only when onSuccess arrives.
        val openId: String = TapPaymentLoginUtils.getOpenId()
        if (openId.isBlank()) {
            TapPaymentLoginUtils.login(this, listener)
            CheckOutBusinessTrack.paymentToLogin(
                isTapClientInstalled(this)
            )
        } else {
            showContent(openId)
        }
    }

    /**
     * Checks only the named package. getPackageInfo throws when it is not installed, which lands
     * in the catch and yields false.
     */
    private fun isTapClientInstalled(context: Context?): Boolean {
        return try {
            context?.packageManager?.getPackageInfo(
                "com.taptap.global",
                0
            ) != null
        } catch (e: Exception) {
            e.printStackTrace()
            false
        }
    }

    private fun showContent(openId: String) {
        // The cast requires the layout to hold a NavHostFragment with this id. The intent extras
        // become the start destination's arguments.
        navigationController =
            (supportFragmentManager.findFragmentById(R.id.navigation_host_fragment) as NavHostFragment).navController
        navigationController?.setGraph(R.navigation.graph, intent.extras)

        // Both login paths reach this point, so both trackers receive the openId actually in use.
        CheckOutBusinessTrack.setOpenId(openId)
        CheckOutTechnologyTrack.setOpenId(openId)
    }

}
