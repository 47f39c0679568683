/*
 * Switches the activity's loading, refresh and web views to match each PageState it collects, so
 * exactly one of the three is visible at a time.
 */
package com.taptap.payment.braintree

import android.view.View
import com.taptap.payment.braintree.BraintreeWebActivityViewModel.PageState
import kotlinx.coroutines.flow.FlowCollector

class PageStateCollector(private val activity: BraintreeWebActivity) : FlowCollector<PageState> {
    override suspend fun emit(value: PageState) {
        when (value) {
            PageState.LOADING -> {
                activity.loadingView.visibility = View.VISIBLE
                activity.refreshView.visibility = View.INVISIBLE
                activity.webView.visibility = View.INVISIBLE
            }

            PageState.FAILED -> {
                activity.loadingView.visibility = View.INVISIBLE
                activity.refreshView.visibility = View.VISIBLE
                activity.webView.visibility = View.INVISIBLE
            }

            else -> {
                // Every state other than LOADING and FAILED, COMPLETED included, falls here and
                // reveals the web view while hiding both overlays.
                activity.loadingView.visibility = View.INVISIBLE
                activity.refreshView.visibility = View.INVISIBLE
                activity.webView.visibility = View.VISIBLE
            }
        }
    }
}
