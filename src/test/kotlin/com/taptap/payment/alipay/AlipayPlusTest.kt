/*
 * Runs the Alipay+ provider end to end against the backend. The first test picks Alipay+ on the
 * checkout page and pays through the browser. The second adds an auto-debit whose return link
 * carries an auth code. The third reads processPayment's errors for provider error codes and
 * missing params. A browser visit is acted out by stopping the pages, delivering the return link
 * as a new intent, and resuming.
 */
package com.taptap.payment.alipay

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.os.Looper
import android.view.View
import androidx.recyclerview.widget.RecyclerView
import com.taptap.payment.checkout.api.TapTapCheckOut
import com.taptap.payment.checkout.api.TapTapCheckOutCallback
import com.taptap.payment.checkout.api.bean.TapTapCheckOutParams
import com.taptap.payment.checkout.impl.CheckoutResult
import com.taptap.payment.checkout.page.PaymentActivity
import com.taptap.payment.protocol.bean.PaymentBusinessType
import com.taptap.payment.protocol.bean.PaymentMethodBean.Type.AUTO_DEBIT_ADD
import com.taptap.payment.protocol.bean.TapTapGoodsDetail
import com.taptap.payment.protocol.bean.TapTapPriceBean
import com.taptap.payment.protocol.error.ErrorCode
import com.taptap.payment.protocol.error.PaymentException
import com.taptap.sdk.kit.internal.json.TapJson
import kotlinx.serialization.json.encodeToJsonElement
import org.junit.Assert.assertEquals
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import standin.backend.BackendError
import com.taptap.payment.checkout.R as CheckoutR
import com.taptap.payment.protocol.R as PaymentBaseR

class AlipayPlusTest : ProviderTest() {
    private val returnUrl get() = AlipayPlusPayment.createResultUrl()

    /** The browser that the page [starter] opened comes back with [link] (null: the user comes back). */
    private fun browserReturns(starter: Activity, link: String?, vararg below: ActivityController<*>): List<ActivityController<*>> {
        // The first AlipayPlusActivity launch opens the pay URL with ACTION_VIEW before anything
        // comes back.
        val alipay = Robolectric.buildActivity(AlipayPlusActivity::class.java, shadowOf(starter).nextStartedActivity).setup()
        assertEquals(Intent.ACTION_VIEW, shadowOf(alipay.get()).nextStartedActivity.action)
        (listOf(alipay) + below).forEach { it.pause().stop() }
        // A link arrives through onNewIntent; with none the activity just resumes, as when the
        // user navigates back.
        link?.let { alipay.newIntent(Intent(Intent.ACTION_VIEW, Uri.parse(it))) }
        alipay.restart().resume()
        shadowOf(Looper.getMainLooper()).idle()
        // The returning activity starts one more AlipayPlusActivity; it is set up too and returned
        // so callers can close both.
        return listOf(alipay, Robolectric.buildActivity(AlipayPlusActivity::class.java, shadowOf(alipay.get()).nextStartedActivity!!).setup())
    }

    /**
     * Starts an AUTO_DEBIT_ADD payment, lets the browser return with link, waits for the result,
     * then closes every page and brings the host back so the next call starts clean.
     */
    private fun addAutoDebit(link: String?) = start(AlipayPlusPayment(), "alipay_plus", AUTO_DEBIT_ADD).let { (id, pay) ->
        val pages = browserReturns(host, link, hostController)
        val result = pay.done()
        pages.forEach { it.pause().stop().destroy() }
        hostController.restart().resume()
        id to result
    }

    @Test fun payPageConfirmsWithTheBackendAfterTheBrowser() {
        val price = TapTapPriceBean(9900, "USD", "$0.99")
        val id = backend.createTrade("o1", TapJson.json.encodeToJsonElement(price)).transactionId
        val results = mutableListOf<CheckoutResult>()
        // The trade is created first so the params carry its transaction id.
        val params = TapTapCheckOutParams("o1", PaymentBusinessType.IAP, "", TapTapGoodsDetail("Gems", null, price, null), "", "", price, id)
        TapTapCheckOut.Builder().params(params).build()!!.open(host, object : TapTapCheckOutCallback {
            override fun onCheckoutResult(result: CheckoutResult) {
                results += result
            }
        })
        val page = Robolectric.buildActivity(PaymentActivity::class.java, shadowOf(host).nextStartedActivity).setup()
        val list = page.get().findViewById<RecyclerView>(CheckoutR.id.payment_details)
        // The payment methods load asynchronously, so the list is polled until it has rows.
        waitUntil { (list.adapter?.itemCount ?: 0) > 0 }
        // A RecyclerView creates view holders only after measure and layout; without them
        // findViewHolderForAdapterPosition returns null.
        list.measure(View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(3000, View.MeasureSpec.EXACTLY))
        list.layout(0, 0, 1000, 3000)
        // The row at position 3 is the one the method check below expects to be alipay_plus.
        list.findViewHolderForAdapterPosition(3)!!.itemView.performClick()
        page.get().findViewById<View>(CheckoutR.id.pay).performClick()
        waitUntil { shadowOf(page.get()).peekNextStartedActivity() != null }
        browserReturns(page.get(), returnUrl, page, hostController)
        page.restart().resume()
        // The trade is marked paid only after the page has resumed from the browser; the success
        // result is awaited after that.
        backend.markPaid(id)
        waitUntil { results.isNotEmpty() }
        assertEquals("alipay_plus", backend.trade(id).method)
        assertEquals(id, (results.single() as CheckoutResult.Succeed).tapTapTransaction.transactionId)
    }

    @Test fun autoDebitAddAuthorizesTheAuthCodeOfTheReturnLinkOnly() {
        // The value after authCode= is what gets authorized; the backend stores it as the trade's
        // nonce.
        val (id, result) = addAutoDebit("$returnUrl?authCode=ac-1")
        assertEquals(id, result.getOrThrow().transactionId)
        assertEquals("ac-1", backend.trade(id).nonce)
        val failed = host.getString(PaymentBaseR.string.page_purchase_on_payment_failed)
        val p = host.packageName
        val wrong = listOf("other://$p/alipay_plus/result", "com.taptap.payment://elsewhere/alipay_plus/result", "com.taptap.payment://$p/alipay_plus/other")
        // Each failing return: no link gives "Intent data is null", while the bare return link
        // without authCode and links with a wrong scheme, host or path all give the generic failed
        // text.
        for ((link, message) in listOf(null to "Intent data is null", returnUrl to failed) + wrong.map { "$it?authCode=a" to failed }) {
            val error = addAutoDebit(link).second.exceptionOrNull() as PaymentException
            assertEquals(ErrorCode.PAYMENT_FAILED to message, error.code to error.message)
        }
        // Only the well-formed first link stored a nonce; none of the failing returns did.
        assertEquals(1, backend.trades.values.count { it.nonce != null })
        // An access_denied from authorize surfaces as NOT_LOGIN.
        backend.route("/checkout/v1/authorize") { _, _ -> throw BackendError("access_denied", "signed out") }
        assertEquals(ErrorCode.NOT_LOGIN, (addAutoDebit("$returnUrl?authCode=ac-2").second.exceptionOrNull() as PaymentException).code)
    }

    @Test fun providerErrorsExplainedAndMissingParams() {
        val payment = AlipayPlusPayment()
        for ((code, text) in listOf(
            "USER_BALANCE_NOT_ENOUGH" to R.string.alipay_payment_error_balance_is_insufficient,
            "PAYMENT_COUNT_EXCEED_LIMIT" to R.string.alipay_payment_error_account_transaction_limit_exceeded,
            "SOMETHING_ELSE" to PaymentBaseR.string.page_purchase_on_payment_failed,
        )) {
            // Known error codes get their own text and unknown ones the generic failure; all of
            // them keep PAYMENT_FAILED.
            assertEquals(ErrorCode.PAYMENT_FAILED to host.getString(text), failure(payment, "alipay_plus", """{"error":"$code"}"""))
        }
        // Null params give PAYMENT_PARAMS_ERROR. Params without url fail on the URL first. With a
        // url, the unregistered payment then fails on its missing context.
        assertEquals(ErrorCode.PAYMENT_PARAMS_ERROR, failure(payment, "alipay_plus", null).first)
        assertEquals("ALIPAY open_url is null", failure(payment, "alipay_plus", "{}").second)
        assertEquals("ALIPAY context is null", failure(payment, "alipay_plus", """{"url":"u"}""").second)
    }
}
