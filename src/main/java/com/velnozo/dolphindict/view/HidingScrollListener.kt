package com.velnozo.dolphindict.view

import android.support.v7.widget.RecyclerView

/**
 * Calls onHide once the list has scrolled down more than a threshold and onShow once it has
 * scrolled back up as far.
 */
abstract class HidingScrollListener : RecyclerView.OnScrollListener() {
    private var scrolledDistance = 0
    private var controlsVisible = true

    override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
        super.onScrolled(recyclerView, dx, dy)
        // Crossings are checked before this event's dy is added, so a call fires on the event
        // after the sum passes 20 px.
        if (controlsVisible && scrolledDistance > HIDE_THRESHOLD) {
            onHide()
            controlsVisible = false
            // Reset so counting in the opposite direction starts from zero.
            scrolledDistance = 0
        } else if (!controlsVisible && scrolledDistance < -HIDE_THRESHOLD) {
            onShow()
            controlsVisible = true
            scrolledDistance = 0
        }
        // Only movement towards a change is summed. While shown, upward scrolls are ignored, not
        // subtracted.
        if ((controlsVisible && dy > 0) || (!controlsVisible && dy < 0)) scrolledDistance += dy
    }

    abstract fun onHide()

    abstract fun onShow()

    companion object {
        private const val HIDE_THRESHOLD = 20
    }
}
