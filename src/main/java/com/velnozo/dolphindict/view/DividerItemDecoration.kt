/*
 * Reserves and paints a bottom divider strip under each row except the last. getItemOffsets makes
 * the room and onDraw fills it, spanning the list's width inside its padding.
 */
package com.velnozo.dolphindict.view

import android.graphics.Canvas
import android.graphics.Rect
import android.graphics.drawable.Drawable
import android.support.v7.widget.RecyclerView
import android.view.View

/**
 * Draws the divider, height pixels tall, below every item but the last.
 */
class DividerItemDecoration(private val divider: Drawable, private val height: Int) : RecyclerView.ItemDecoration() {

    override fun getItemOffsets(outRect: Rect, view: View, parent: RecyclerView, state: RecyclerView.State) {
        if (parent.getChildAdapterPosition(view) < state.itemCount - 1) outRect.set(0, 0, 0, height)
        else outRect.set(0, 0, 0, 0)
    }

    override fun onDraw(c: Canvas, parent: RecyclerView, state: RecyclerView.State) {
        val left = parent.paddingLeft
        val right = parent.width - parent.paddingRight
        for (i in 0 until parent.childCount) {
            val child = parent.getChildAt(i)
            if (parent.getChildAdapterPosition(child) >= state.itemCount - 1) continue
            // The strip starts below the child's bottom margin. For example, bottom 100, margin 8
            // and height 2 fill 108 to 110.
            val top = child.bottom + (child.layoutParams as RecyclerView.LayoutParams).bottomMargin
            divider.setBounds(left, top, right, top + height)
            divider.draw(c)
        }
    }
}
