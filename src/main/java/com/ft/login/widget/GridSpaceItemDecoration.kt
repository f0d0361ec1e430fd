/*
 * Spaces a RecyclerView grid by giving each item left, right and top offsets from its position,
 * skipping a leading header item and giving the second-to-last and last items only a left inset
 * when the footer flags are set.
 */
package com.ft.login.widget

import android.content.Context
import android.graphics.Rect
import android.view.View

import androidx.recyclerview.widget.RecyclerView

class GridSpaceItemDecoration constructor(
    val context: Context,
    val spanCount: Int,
    val rowSpacing: Int,
    val columnSpacing: Int,
    val horizontalPadding: Int,
    private val hasHeader: Boolean = true,
    private val hasFooter: Boolean = true,
    private val hasFooterBottom: Boolean = true
) : RecyclerView.ItemDecoration() {

    override fun getItemOffsets(
        outRect: Rect,
        view: View,
        parent: RecyclerView,
        state: RecyclerView.State
    ) {
        // With a header, adapter position 0 maps to -1, so the header gets no offsets.
        val position = if (hasHeader) {
            parent.getChildAdapterPosition(view) - 1
        } else {
            parent.getChildAdapterPosition(view)
        }
        if (position < 0) {
            return
        }
        val headerCount = if (hasHeader) {
            1
        } else {
            0
        }
        if (hasFooter) {
            // Subtracting headerCount turns the adapter's second-to-last index into this shifted
            // position.
            if (position == (parent.adapter?.itemCount ?: 0) - 2 - headerCount) {
                outRect.left = horizontalPadding
                return
            }
        }
        if (hasFooterBottom) {
            if (position == (parent.adapter?.itemCount ?: 0) - 1 - headerCount
            ) {
                outRect.left = horizontalPadding
                return
            }
        }
        val column = position % spanCount
        // Example, spanCount 2, columnSpacing 10, horizontalPadding 8: column 0 gets left 8, right
        // 5, and column 1 gets left 5, right 8, so the outer edges are 8 and the gap between
        // columns is 10.
        outRect.left =
            columnSpacing * column / spanCount + (horizontalPadding - column * 2 * horizontalPadding / spanCount)
        outRect.right = columnSpacing - (column + 1) * columnSpacing / spanCount - (horizontalPadding - (column + 1) * 2 * horizontalPadding / spanCount)
        // Items in the first row get no top spacing.
        if (position >= spanCount) {
            outRect.top = rowSpacing
        }
    }
}
