/*
 * Runs a PayPal checkout through Braintree and reports the outcome through
 * braintreeResultCallback. onCreate reads the order id and token from the intent or from saved
 * state, then builds the Braintree and PayPal clients. It starts tokenization when the launch
 * extra is set. The PayPal listener methods then either confirm the nonce with the server through
 * authorOrder or turn the failure into a PaymentException, and these outcomes end in returnResult.
 * The launched flag is set when checkout starts and cleared in onPause, so a cancel that arrives
 * in between is ignored.
 */
package com.taptap.payment.braintree

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.os.Handler
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope
import com.braintreepayments.api.BraintreeClient
import com.braintreepayments.api.PayPalAccountNonce
import com.braintreepayments.api.PayPalCheckoutRequest
import com.braintreepayments.api.PayPalClient
import com.braintreepayments.api.PayPalListener
import com.braintreepayments.api.UserCanceledException
import com.taptap.payment.protocol.INetReq
import com.taptap.payment.protocol.error.ErrorCode
import com.taptap.payment.protocol.error.PaymentException
import com.taptap.payment.protocol.track.ITapPayTechTrack
import com.taptap.sdk.kit.internal.utils.localize.TapLocalizeUtil
import com.taptap.sdk.servicemanager.utils.ServiceManagerComponent
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

internal class BraintreeCheckOutActivity : AppCompatActivity(), PayPalListener {

  private var paypalClient: PayPalClient? = null

  private val techTrack by ServiceManagerComponent.injectOrNull<ITapPayTechTrack>()

  private val netReq by ServiceManagerComponent.injectOrNull<INetReq>()

  private var token: String? = null
  private var orderId: String? = null

  private var braintreeClient: BraintreeClient? = null

  /**
   * True only between starting tokenization in onCreate and the next onPause; while it is set,
   * onPayPalFailure drops a user cancel.
   */
  private var launched = false

  /** 通知内部回调结果并关闭页面 */
  internal fun returnResult(result: Throwable?) {
    braintreeResultCallback?.onResult(result)
    // 延迟 200ms finish
    Handler(mainLooper).postDelayed({ finish() }, 200)
  }

  /**
   * Replaces the stored intent so later reads of intent see the newest extras; a null intent keeps
   * the previous one.
   */
  override fun onNewIntent(intent: Intent?) {
    super.onNewIntent(intent)
    if (intent != null) {
      setIntent(intent)
    }
  }

  /**
   * Saves both values so onCreate can fall back to them when the intent lacks them after the
   * activity is recreated.
   */
  override fun onSaveInstanceState(outState: Bundle) {
    super.onSaveInstanceState(outState)
    outState.putString("order", orderId)
    outState.putString("token", token)
  }

  public override fun attachBaseContext(newBase: Context) {
    super.attachBaseContext(TapLocalizeUtil.wrapperContext(newBase))
  }

  public override fun onCreate(savedInstanceState: Bundle?) {
    super.onCreate(savedInstanceState)
    // check data
    orderId = intent.extras?.getString("order") ?: savedInstanceState?.getString("order")
    token = intent.extras?.getString("token") ?: savedInstanceState?.getString("token")
    // If either value is missing, the flow ends at once with PAYMENT_FAILED, and the tracking
    // message records which one was null.
    if (orderId == null || token == null) {
      techTrack?.setPaymentDurationEndType(
        "payment_activity_intent_data_null",
        "payment_activity_intent_data_null, ${if (orderId == null) "orderId is null" else ""}, ${if (token == null) "token is null" else ""}"
      )
      returnResult(
        PaymentException(
          ErrorCode.PAYMENT_FAILED,
          "order or token is null"
        )
      )
      return
    }
    techTrack?.setPaymentDurationOpenUrlTime()

    braintreeClient = BraintreeClient(this, token!!)
    braintreeClient?.invalidateClientToken()
    paypalClient = PayPalClient(this, braintreeClient!!)
    paypalClient?.setListener(this)

    if (intent.extras?.getBoolean("launch", false) == true) {
      launched = true
      // Clearing the flag means later reads of this intent object no longer start a second
      // checkout.
      intent.removeExtra("launch")
      paypalClient?.tokenizePayPalAccount(
        this,
        PayPalCheckoutRequest("0.99").apply {
          currencyCode = "USD"
        }
      )
      return
    }
  }

  override fun onPause() {
    super.onPause()
    launched = false
  }

  override fun onPayPalSuccess(payPalAccountNonce: PayPalAccountNonce) {
    // braintree校验账单
    techTrack?.setPaymentDurationReturnUrlTime()
    lifecycleScope.launch {
      techTrack?.confirmPurchaseRequestTime()
      // If no INetReq is injected, the coroutine ends here without calling returnResult.
      val netReq = netReq ?: return@launch
      // A missing orderId is sent as an empty string, together with the nonce string from PayPal.
      netReq.authorOrder(orderId ?: "", payPalAccountNonce.string)
        .onFailure { e ->
          techTrack?.setPaymentDurationEndType(
            "confirm_error",
            e.message ?: ""
          )
          // returnResult posts to the main looper and finishes the activity, so the callback is
          // invoked on the Main dispatcher.
          withContext(Dispatchers.Main) {
            returnResult(e)
          }
        }
        .onSuccess {
          withContext(Dispatchers.Main) {
            returnResult(null)
          }
        }
    }
  }

  override fun onPayPalFailure(error: Exception) {
    // 走异常流程结束
    techTrack?.setPaymentDurationReturnUrlTime()
    // 发起支付后、onPause 之前收到的取消不处理
    if (error is UserCanceledException && launched) return

    // A cancel maps to PAYMENT_CANCEL, and any other error maps to PAYMENT_FAILED carrying the
    // error message; each branch records its own end type for tracking first.
    returnResult(
      if (error is UserCanceledException) {
        techTrack?.setPaymentDurationEndType(
          "user_cancel_purchase",
          error.message ?: ""
        )
        PaymentException(
          ErrorCode.PAYMENT_CANCEL,
          "onPayPalFailure: UserCanceledException"
        )
      } else {
        techTrack?.setPaymentDurationEndType(
          "braintree_return_error",
          error.message ?: ""
        )
        PaymentException(
          ErrorCode.PAYMENT_FAILED,
          error.message ?: ""
        )
      }
    )
  }
}
