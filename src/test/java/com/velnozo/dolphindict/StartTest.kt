/*
 * Checks the launch path under Robolectric. The launcher intent names SplashActivity, which starts
 * InitActivity, which then starts MainActivity with three tabs, three pager pages and a visible
 * search bar.
 */
package com.velnozo.dolphindict

import com.velnozo.dolphindict.controller.InitActivity
import com.velnozo.dolphindict.controller.MainActivity
import com.velnozo.dolphindict.controller.SplashActivity
import kotlinx.android.synthetic.main.activity_main_new.*
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.RuntimeEnvironment

class StartTest : AppTest() {
    @Test
    fun launcherReachesMainWithThreeTabsAndSearchBar() {
        val app = RuntimeEnvironment.getApplication()
        val launch = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
        assertEquals(SplashActivity::class.java.name, launch.component!!.className)
        start(SplashActivity::class.java, launch)
        val init = next()
        assertTrue(init is InitActivity)
        // InitActivity does not start the main screen at once, so the main looper runs until a
        // next activity is queued.
        assertTrue(idleUntil { shadowOfApp().peekNextStartedActivity() != null })
        val main = next() as MainActivity
        assertEquals(3, main.tabLayout.tabCount)
        assertEquals(3, main.viewPager.adapter!!.count)
        assertTrue(main.searchView.isShown)
    }

    private fun shadowOfApp() = org.robolectric.Shadows.shadowOf(RuntimeEnvironment.getApplication())
}
