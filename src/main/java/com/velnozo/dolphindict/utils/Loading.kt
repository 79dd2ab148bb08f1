/*
 * Overlays one full-size status view (loading, waiting, no data or no internet) on a container,
 * which is either the activity's content frame or a given root view. Each show method inflates its
 * layout once and caches it, calls hide to detach whatever overlay is attached, adds its own view
 * with MATCH_PARENT size, and records a state. The no-data and no-internet views also get a retry
 * click that runs the listener from setErrorListener, so that listener must be set before those
 * methods are called. The context used for inflation is read lazily from the container.
 */
package com.velnozo.dolphindict.utils

import android.annotation.SuppressLint
import android.app.Activity
import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.velnozo.dolphindict.R

@SuppressLint("StaticFieldLeak")
class Loading {

    /**
     * Parent that every overlay is added to and removed from. Both constructors set it, so it is
     * non-null afterwards.
     */
    private var container: ViewGroup? = null

    private var loadingView: View? = null
    private var waitingView: View? = null
    private var noDataView: View? = null
    private var noInternetView: View? = null

    /**
     * Loading and waiting both record STATE_LOADING, and no data and no internet both record
     * STATE_ERROR. Only reset sets it back to STATE_NONE; hide leaves it unchanged.
     */
    private var state = STATE_NONE

    constructor(activity: Activity) {
        container = activity.window.decorView.findViewById(android.R.id.content)
    }

    constructor(root: View) {
        // Throws ClassCastException if root is not a ViewGroup.
        container = root as ViewGroup
    }

    /**
     * Captured by bindRetryClick at the time a no-data or no-internet view is shown. Changing it
     * later has no effect until that view is shown again.
     */
    private var errorListener = {}

    fun showLoading(): Loading {
        if (loadingView == null) {
            loadingView = LayoutInflater.from(context).inflate(R.layout.layout_loading, null)
        }
        // Detaches the cached overlays first, so only one is on screen and this view has no parent
        // when it is added.
        hide()
        val params: ViewGroup.LayoutParams = ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
        container!!.addView(loadingView, params)
        state = STATE_LOADING
        return this
    }

    fun showWaiting() : Loading{
        if (waitingView == null) {
            waitingView = LayoutInflater.from(context).inflate(R.layout.layout_waiting, null)
        }
        hide()
        val params: ViewGroup.LayoutParams = ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
        container?.addView(waitingView, params)
        state = STATE_LOADING
        return this
    }

    /**
     * Removes every cached overlay. Removing a view that is not a child of the container leaves
     * the container unchanged.
     */
    fun hide() {
        if (loadingView != null) {
            container?.removeView(loadingView)
        }
        if (waitingView != null) {
            container?.removeView(waitingView)
        }
        if (noDataView != null) {
            container?.removeView(noDataView)
        }
        if (noInternetView != null) {
            container?.removeView(noInternetView)
        }
    }

    fun reset(): Loading {
        state = STATE_NONE
        hide()
        return this
    }

    /**
     * Replaces the cached view, so the custom layout is used by the next showNoInternet instead of
     * the default one.
     */
    fun setNoInternetLayout(layoutId: Int) {
        noInternetView = LayoutInflater.from(context).inflate(layoutId, null)
    }

    fun setNoDataLayout(layoutId: Int) {
        noDataView = LayoutInflater.from(context).inflate(layoutId, null)
    }

    /**
     * If the layout contains btn_retry, only that button triggers the callback; otherwise a click
     * anywhere on the view does.
     */
    fun bindRetryClick(view: View, callback: () -> Unit) {
        if (view.findViewById<View>(R.id.btn_retry) != null) {
            view.findViewById<View>(R.id.btn_retry)!!
                    .setOnClickListener { callback() }
        } else {
            view.setOnClickListener { callback() }
        }
    }

    fun showNoData(title: String? = null, subtitle: String? = null): Loading {
        if (noDataView == null) {
            noDataView = LayoutInflater.from(context).inflate(R.layout.layout_no_data, null)
        }
        reset()

        // The view is cached, so a null title keeps the text from the previous call or from the
        // layout.
        if (title != null) {
            noDataView?.findViewById<TextView>(R.id.text_no_data_title)?.text = title
        }
        if (subtitle != null) {
            noDataView?.findViewById<TextView>(R.id.text_no_data_subtitle)?.text = subtitle
        }
        val params: ViewGroup.LayoutParams = ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
        hide()
        container?.addView(noDataView, params)
        bindRetryClick(noDataView!!, errorListener)
        state = STATE_ERROR
        return this
    }

    fun showNoInternet(title: String? = null, subtitle: String? = null): Loading {
        if (noInternetView == null) {
            noInternetView = LayoutInflater.from(context).inflate(R.layout.layout_no_internet, null)
        }
        reset()
        if (title != null) {
            // Looks up the same text ids as the no-data layout, so a custom layout needs those ids
            // for title and subtitle to be set.
            noInternetView?.findViewById<TextView>(R.id.text_no_data_title)?.text = title
        }
        if (subtitle != null) {
            noInternetView?.findViewById<TextView>(R.id.text_no_data_subtitle)?.text = subtitle
        }
        val params: ViewGroup.LayoutParams = ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
        hide()
        container?.addView(noInternetView, params)
        bindRetryClick(noInternetView!!, errorListener)
        state = STATE_ERROR
        return this
    }

    fun setErrorListener(onError: () -> Unit): Loading {
        errorListener = onError
        return this
    }

    /**
     * Evaluated on the first inflation and then reused.
     */
    private val contextLazy by lazy { this.container!!.context }
    private val context: Context get() = contextLazy

    companion object {
        val STATE_NONE = 0
        val STATE_LOADING = 1
        val STATE_ERROR = 2
    }
}
