/*
 * Base fragment that forwards loading, no-data and error states to a lazily built Loading helper.
 * It prefers the view's loading_container and otherwise falls back to the host activity.
 */
package com.velnozo.dolphindict.controller

import android.support.v4.app.Fragment
import android.view.ViewGroup
import com.velnozo.dolphindict.R
import com.velnozo.dolphindict.utils.Loading

open class BaseFragment : Fragment() {

    /**
     * view!! throws before onCreateView or after the view is destroyed; the catch then caches null
     * for good. Otherwise the first Loading stays tied to the view that existed at that first
     * call.
     */
    val loading: Loading? by lazy {
        try {
            view!!.let { view ->
                view.findViewById<ViewGroup>(R.id.loading_container)?.let {it ->
                    Loading(it)
                } ?: Loading(activity!!)
            }
        } catch (e: Exception) {
            e.printStackTrace()
            null
        }
    }

    open fun showLoading() {
        loading?.showLoading()
    }

    fun showNoData(title: String? = null, desc: String? = null) {
        loading?.showNoData(title, desc)
    }

    open fun error(title: String? = null, desc: String? = null) {
        loading?.showNoInternet(title, desc)
    }

    open fun clearLoading() {
        loading?.reset()
    }

    fun setErrorClick(errClick: () -> Unit) {
        loading?.setErrorListener(errClick)
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }
}
