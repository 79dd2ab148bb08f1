/*
 * Base screen that all activities here can extend, giving them loading and error states, toolbar
 * setup, theming and analytics. Status calls go to a lazily built Loading helper. Aesthetic is
 * attached before the platform's onCreate runs. The home menu item is routed through
 * onBackPressed. Resume and pause are reported to MobclickAgent.
 */
package com.velnozo.dolphindict.controller

import android.os.Bundle
import android.support.v7.widget.Toolbar
import android.view.MenuItem
import android.view.ViewGroup
import com.afollestad.aesthetic.Aesthetic
import com.velnozo.dolphindict.R
import com.velnozo.dolphindict.utils.Loading
import com.umeng.analytics.MobclickAgent
import me.imid.swipebacklayout.lib.app.SwipeBackActivity

open class BaseActivity : SwipeBackActivity() {

    /**
     * This is built on the first status call and then cached. It uses the layout's
     * loading_container if one exists, or else a Loading over the whole activity. If that first
     * call comes before setContentView, the fallback is kept for good. Any exception leaves it
     * null, so every status method becomes a no-op.
     */
    private val loading: Loading? by lazy {
        try {
            findViewById<ViewGroup>(R.id.loading_container) ?.let { it ->
                Loading(it)
            } ?: Loading(this@BaseActivity)
        } catch (e: Exception) {
            e.printStackTrace()
            null
        }
    }

    fun showLoading() {
        loading?.showLoading()
    }

    fun hideLoading() {
        // Hiding means switching to the waiting state, not resetting the helper.
        loading?.showWaiting()
    }

    fun noData(title: String? = null, desc: String? = null) {
        loading?.showNoData(title, desc)
    }

    fun error(title: String? = null, desc: String? = null) {
        // Errors are shown as the no-internet state, with optional overriding texts.
        loading?.showNoInternet(title, desc)
    }

    fun clearLoading() {
        loading?.reset()
    }

    fun setErrorClick(errClick: () -> Unit) {
        loading?.setErrorListener(errClick)
    }

    fun showHomeButton() {
        supportActionBar ?.setDisplayHomeAsUpEnabled(true)
    }

    /**
     * Uses the layout's toolbar as the action bar, with the home arrow finishing the screen.
     */
    fun initToolbar(title: CharSequence? = null) {
        val toolbar = findViewById<Toolbar>(R.id.toolbar) ?: return
        setSupportActionBar(toolbar)
        if (title != null) supportActionBar?.title = title
        showHomeButton()
        toolbar.setNavigationOnClickListener { finish() }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        // Lets the picked theme colours reach every screen.
        Aesthetic.attach(this)
        super.onCreate(savedInstanceState)
    }

    /**
     * Home goes through onBackPressed, so a subclass that overrides back, as InitActivity does,
     * also controls the toolbar arrow.
     */
    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            android.R.id.home ->{
                onBackPressed()
                return true
            }
            else ->{
                return super.onOptionsItemSelected(item)
            }
        }
    }

    override fun onResume() {
        super.onResume()
        MobclickAgent.onResume(this)
    }

    override fun onPause() {
        super.onPause()
        MobclickAgent.onPause(this)
    }

}
