/*
 * Hosts the app's three main tabs in a swipeable pager and a search bar that opens word lookups.
 * Typed queries and the first voice-recognition result both go to WordBDetailActivity.startSearch,
 * while the navigation icon opens the search history. The pager and tab strip each forward their
 * selection to the other, so swiping and tapping stay in step. A back press only exits if it comes
 * within three seconds of an earlier one; exitPending and a delayed Runnable on the main-thread
 * Handler track that window. The activity registers with EventBus in onCreate and unregisters in
 * onDestroy.
 */
package com.velnozo.dolphindict.controller

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.speech.RecognizerIntent
import android.support.design.widget.TabLayout
import android.support.v4.app.Fragment
import android.support.v4.app.FragmentPagerAdapter
import com.velnozo.dolphindict.R
import com.velnozo.dolphindict.controller.dict.MyCollectionFragment
import com.velnozo.dolphindict.controller.dict.WordBDetailActivity
import com.velnozo.dolphindict.controller.dict.WordSearchedHistoryActivity
import com.velnozo.dolphindict.controller.user.MineFragment
import com.velnozo.dolphindict.event.UserInfoUpdateEvent
import com.velnozo.dolphindict.service.SyncService
import com.velnozo.dolphindict.utils.AliOssHelper
import com.velnozo.dolphindict.utils.T
import com.lapism.searchview.SearchView
import com.umeng.analytics.MobclickAgent
import kotlinx.android.synthetic.main.activity_main_new.*
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

class MainActivity : BaseActivity() {

    /**
     * True only during the three seconds after a first back press; onBackPressed sets it and
     * resetExitPending clears it.
     */
    private var exitPending = false
    private val handler = Handler()

    private val resetExitPending = Runnable {
        exitPending = false
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main_new)

        supportActionBar?.setDisplayHomeAsUpEnabled(false)

        EventBus.getDefault().register(this)

        // With three pages, a limit of 2 keeps every fragment attached whichever page is shown.
        viewPager.offscreenPageLimit = 2
        viewPager.adapter = object : FragmentPagerAdapter(supportFragmentManager) {
            // Positions outside 0..2 fall back to MyCollectionFragment, though getCount limits the
            // pager to three pages.
            override fun getItem(position: Int): Fragment = when (position) {
                0 -> MainFragment()
                1 -> MyCollectionFragment()
                2 -> MineFragment()
                else -> MyCollectionFragment()
            }

            override fun getPageTitle(position: Int): CharSequence = when (position) {
                0 -> "训练"
                1 -> "收藏"
                2 -> "我的"
                else -> "其他"
            }

            override fun getCount(): Int = 3

        }
        // Tabs are added by hand in pager order, so the tab at index i must match page i for the
        // two listeners below to line up.
        tabLayout.addTab(tabLayout.newTab().setIcon(R.drawable.tab_school))
        tabLayout.addTab(tabLayout.newTab().setIcon(R.drawable.tab_favorite))
        tabLayout.addTab(tabLayout.newTab().setIcon(R.drawable.tab_mine))

        viewPager.addOnPageChangeListener(TabLayout.TabLayoutOnPageChangeListener(tabLayout))

        tabLayout.addOnTabSelectedListener(TabLayout.ViewPagerOnTabSelectedListener(viewPager))

        // Moves the tab indicator to the pager's current page without waiting for a page change.
        tabLayout.setScrollPosition(viewPager.currentItem, 0f, true)

        initSearchView()

        SyncService.start(this)

        AliOssHelper.initOss()
    }

    fun initSearchView() {
        searchView.setOnQueryTextListener(object : SearchView.OnQueryTextListener {
            override fun onQueryTextSubmit(text: String): Boolean {
                MobclickAgent.onEvent(this@MainActivity, "search")

                WordBDetailActivity.startSearch(this@MainActivity, text)
                // Returning true marks the submit as handled by this listener.
                return true
            }


            // Text changes do nothing, so search only runs on submit.
            override fun onQueryTextChange(text: String): Boolean {

                return true
            }
        })
        searchView.setOnVoiceIconClickListener(object :SearchView.OnVoiceIconClickListener{
            override fun onVoiceIconClick() {
                SpeechRecognizerActivity.start(this@MainActivity)
                MobclickAgent.onEvent(this@MainActivity, "search_voice")
            }
        })

        searchView.setOnNavigationIconClickListener(object : SearchView.OnNavigationIconClickListener {
            override fun onNavigationIconClick(f: Float) {
                startActivity(Intent(this@MainActivity, WordSearchedHistoryActivity::class.java))
            }
        })
    }

    override fun onBackPressed() {

        // First press: opens the window and shows the hint. Removing any pending reset first means
        // a new press always gets a full three seconds.
        if (!exitPending) {
            exitPending = true
            handler.removeCallbacks(resetExitPending)
            handler.postDelayed(resetExitPending, 3000)
            T.showWithIcon(getString(R.string.double_click_to_exist), getDrawable(R.drawable.ic_exit_to_app_black_24dp)!!)
        } else {
            // Second press inside the window takes the normal back action.
            super.onBackPressed()
        }
    }

    override fun onResume() {
        super.onResume()
        SyncService.start(this)
        // Closes the search bar whenever the activity comes back to the foreground.
        searchView.close(true)
    }

    override fun onDestroy() {
        super.onDestroy()
        EventBus.getDefault().unregister(this)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Handles only a successful result for the speech request code that carries data.
        // Otherwise it does nothing.
        if (requestCode == SpeechRecognizerActivity.getRequestCode() && resultCode == Activity.RESULT_OK && data != null) {
            val results = data.getStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS)
            // Searches only the first candidate string; an empty or missing list is ignored.
            if (results != null && results.size > 0) {
                WordBDetailActivity.startSearch(this,results[0])
            }
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onMessage(userInfoUpdateEvent: UserInfoUpdateEvent) {

    }
}
