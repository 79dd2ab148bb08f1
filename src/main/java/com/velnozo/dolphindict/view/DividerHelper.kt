/*
 * Adds a divider decoration to a RecyclerView, sized by the divider_height dimension.
 */
package com.velnozo.dolphindict.view

import android.support.v7.widget.RecyclerView

import com.velnozo.dolphindict.R

class DividerHelper{
    companion object {
        fun addDivider(recycler: RecyclerView){
            val drawable = recycler.context.resources.getDrawable(R.drawable.divider)
            // Alpha runs from 0 to 255, so 50 draws the divider at about a fifth of full opacity.
            drawable.alpha = 50
            recycler.addItemDecoration(
                DividerItemDecoration(drawable, recycler.context.resources.getDimensionPixelSize(R.dimen.divider_height)))
        }
    }
}
