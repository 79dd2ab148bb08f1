package com.velnozo.dolphindict.view

import android.content.Context
import android.graphics.Rect
import android.support.annotation.DimenRes
import android.support.v7.widget.RecyclerView
import android.view.View

/**
 * Spaces a vertical list: the given dimension around every item, shared (not doubled) between
 * neighbours.
 */
class ListSpacingDecoration(context: Context, @DimenRes spacingRes: Int) : RecyclerView.ItemDecoration() {
    private val spacing = context.resources.getDimensionPixelSize(spacingRes)

    override fun getItemOffsets(outRect: Rect, view: View, parent: RecyclerView, state: RecyclerView.State) {
        // Only the first item gets a top gap. Every item gets one below, so two rows are spaced
        // once, not twice.
        val top = if (parent.getChildAdapterPosition(view) == 0) spacing else 0
        outRect.set(spacing, top, spacing, spacing)
    }
}
