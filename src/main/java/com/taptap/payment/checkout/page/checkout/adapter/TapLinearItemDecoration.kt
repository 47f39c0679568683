/*
 * Draws thin divider lines between the rows of a RecyclerView and reserves space for them.
 * getItemOffsets adds a gap of dividerWidthPx below each item in a vertical list, or to the right
 * of each item otherwise. onDraw then paints a rectangle into that bottom gap, but only for
 * vertical lists, and skips the "view all" row. Both methods use isVerticalOrientation, so a list
 * whose layout manager is not a LinearLayoutManager gets right-hand gaps and no painted lines.
 */
package com.taptap.payment.checkout.page.checkout.adapter

import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Rect
import android.view.View
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.taptap.payment.checkout.utils.DensityUtils

class TapLinearItemDecoration(private val color: Int) : RecyclerView.ItemDecoration() {

    /**
     * The pixel value is truncated by toInt, so a result of 1.5 becomes 1 and anything under 1
     * becomes 0, which leaves no gap and nothing visible.
     */
    private val dividerWidthPx = DensityUtils.dpToPx(0.5f).toInt()

    private val dividerPaint by lazy {
        Paint().apply {
            color = this@TapLinearItemDecoration.color
        }
    }

    override fun onDraw(c: Canvas, parent: RecyclerView, state: RecyclerView.State) {
        if (isVerticalOrientation(parent)) {
            drawVertical(c, parent, state)
        }
    }

    private fun drawVertical(c: Canvas, parent: RecyclerView, state: RecyclerView.State) {
        val parentRight = parent.width
        val childCount = parent.childCount
        for (i in 0 until childCount) {
            val child = parent.getChildAt(i)
            val viewHolder = parent.getChildViewHolder(child)
            // The "view all" row is drawn without a divider
            if (viewHolder.itemViewType == PaymentMethodAdapter.TYPE_PAYMENT_VIEW_ALL_CHANNEL) continue
            // The rectangle covers exactly the bottom offset reserved in getItemOffsets, spanning
            // the full parent width from x 0 to parent.width.
            val top: Int = child.bottom
            val bottom: Int = top + dividerWidthPx
            c.drawRect(
                0F,
                top.toFloat(),
                parentRight.toFloat(),
                bottom.toFloat(),
                dividerPaint
            )
        }
    }

    override fun getItemOffsets(
        outRect: Rect,
        view: View,
        parent: RecyclerView,
        state: RecyclerView.State
    ) {
        val verticalOrientation = isVerticalOrientation(parent)
        if (verticalOrientation) {
            // Every item gets this gap, including the "view all" row; only the painting is skipped
            // for it.
            outRect.bottom = dividerWidthPx
        } else {
            outRect.right = dividerWidthPx
        }
    }

    private fun isVerticalOrientation(recyclerView: RecyclerView): Boolean {
        // A null or non-linear layout manager makes the safe cast yield null, and null never
        // equals VERTICAL, so this returns false.
        return (recyclerView.layoutManager as? LinearLayoutManager)?.orientation ==
                RecyclerView.VERTICAL
    }
}
