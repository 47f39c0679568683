/*
 * A full-size FrameLayout that switches its contents between a looping Lottie animation, a retry
 * view and its other child views. Callers pass a PageState to switchState(), which picks which
 * views are visible. setRetryListener() connects the retry view's click to a callback.
 */
package com.taptap.payment.checkout.page.widget

import android.animation.ValueAnimator
import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.TextView
import androidx.core.view.children
import com.airbnb.lottie.LottieAnimationView
import com.taptap.payment.checkout.R

internal class LoadingWidget @JvmOverloads constructor(
  context: Context,
  attrs: AttributeSet? = null,
) : FrameLayout(context, attrs) {

  private val rootView: View
  private val refresh: TextView
  private val loading: LottieAnimationView

  init {
    // Passing attachToRoot = true adds the inflated views to this layout, so they are included in
    // the children loops below.
    rootView = LayoutInflater.from(context).inflate(R.layout.tc_loading_widget_layout, this, true)
    refresh = rootView.findViewById(R.id.retry)
    loading = rootView.findViewById(R.id.loading)
    // Makes the widget fill its parent.
    layoutParams = LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
    // The animation loops until cancelAnimation() is called.
    loading.repeatCount = ValueAnimator.INFINITE
  }

  fun setRetryListener(listener: () -> Unit) {
    refresh.setOnClickListener {
      listener.invoke()
    }
  }

  /**
   * PageState is sealed, so these three checks cover every case.
   */
  fun switchState(pageState: PageState) {
    if (pageState is PageState.Loading) {
      showLoading()
    } else if (pageState is PageState.Failed) {
      showFailed()
    } else if (pageState is PageState.Completed) {
      showCompleted()
    }
  }

  private fun showLoading() {
    // Hides every direct child first, then makes only the animation visible.
    children.forEach {
      it.visibility = View.GONE
    }
    loading.playAnimation()
    loading.visibility = View.VISIBLE
    refresh.visibility = View.GONE
  }

  private fun showFailed() {
    children.forEach {
      it.visibility = View.GONE
    }
    loading.cancelAnimation()
    loading.visibility = View.GONE
    refresh.visibility = View.VISIBLE
  }

  private fun showCompleted() {
    // The Completed state shows every child, then hides the animation and the retry view.
    children.forEach {
      it.visibility = View.VISIBLE
    }
    loading.cancelAnimation()
    loading.visibility = View.GONE
    refresh.visibility = View.GONE
  }

  override fun onDetachedFromWindow() {
    // Stops the endlessly repeating animation when the view leaves the window.
    loading.cancelAnimation()
    super.onDetachedFromWindow()
  }

  sealed class PageState {
    object Completed : PageState()
    object Loading : PageState()
    object Failed : PageState()
  }
}
