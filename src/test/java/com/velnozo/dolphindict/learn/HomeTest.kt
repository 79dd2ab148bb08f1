/*
 * Robolectric tests of the main screen's home tab. Each test sets up a user, joined books, answers
 * and Paper keys through the shared helpers, and opens MainActivity through home(). It then polls
 * with wait until the loads posted to the main looper have filled the views. The tests cover
 * today's figures and chart, the joined-books list, the saved-word card, the tip banner, the empty
 * and error cards, and a word result that lands after the activity is gone.
 */
package com.velnozo.dolphindict.learn

import android.support.v4.widget.SwipeRefreshLayout
import android.view.View
import android.view.ViewGroup
import com.velnozo.dolphindict.R
import com.velnozo.dolphindict.business.module.DictModule
import com.velnozo.dolphindict.controller.MainActivity
import com.velnozo.dolphindict.controller.learn.LearningActivity
import com.velnozo.dolphindict.controller.learn.PlanListActivity
import com.velnozo.dolphindict.utils.PaperBookNameProvider
import io.paperdb.Paper
import kotlinx.android.synthetic.main.fragment_main_new.*
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

class HomeTest : LearnAppTest() {
    /**
     * Index 0 makes the saved-word card start at its first word; the last test reads this key back
     * after one step.
     */
    private fun home(): MainActivity {
        paper.write("main_word_show_index", 0)
        return start(MainActivity::class.java)
    }

    @Test
    fun homeShowsTodayJoinedBooksChartAndSavedWords() {
        newUser()
        join(1, 2)
        answer(2, 8) { it > 0 } // one word missed, six new ones, the missed one again
        // Book 2 gets an old learn time and book 1 the current one, so book 1 must be the first
        // row, as the tap on child 0 below checks.
        paper.write("learn_time_2", 1L)
        paper.write("learn_time_1", System.currentTimeMillis()) // book 1 opened last
        DictModule.getWords().saveWord("run")
        DictModule.getWords().saveWord("apple")
        val a = home()
        // Separate loads fill the count, the list and the word card, so all three are awaited
        // before any assertion.
        assertTrue(wait { a.text_train_word_num.text == "8" && a.recycler_joined_train.childCount == 3 && a.layout_short_explain.childCount > 0 })
        // Seven of the eight answers were right, since only index 0 fails the predicate: 87.5%,
        // shown as 87.
        assertEquals("87", a.text_train_right_rate.text)
        assertEquals(R.drawable.ic_sentiment_very_satisfied_black_24dp, shadowOf(a.image_train_right_rate.drawable).createdFromResId)
        // running totals of all and of new words, from the baseline before the window to today
        val sets = a.learn_chart.data.dataSets
        assertEquals(listOf(0f, 0f, 8f, 7f), sets.map { it.values.first().y } + sets.map { it.values.last().y })
        // The third row is not a book (tapping it opens the plan list), so its text is cut off.
        assertEquals("基础词汇|常用动词", texts(a.recycler_joined_train).substringBeforeLast("|"))
        // Index 0 shows apple although run was saved first.
        assertEquals("apple", a.scale_text_view.text.toString())
        assertEquals(2, a.layout_pronunciations.childCount)
        assertEquals("n.|苹果；苹果树", texts(a.layout_short_explain))

        a.text_learn_review_next.performClick()
        assertTrue(wait { texts(a.layout_short_explain).startsWith("v.|跑") })
        assertEquals("run", a.scale_text_view.text.toString())
        a.text_learn_review_next.performClick()
        assertTrue(wait { toast() == "已经是最后一个了" })

        a.recycler_joined_train.getChildAt(0).performClick()
        assertEquals(1, started()!!.getIntExtra(LearningActivity.getBookIdKey(), -1))
        a.recycler_joined_train.getChildAt(2).performClick()
        assertEquals(PlanListActivity::class.java.name, started()!!.component!!.className)
    }

    @Test
    fun tipBannerAtMostEvery4HoursOrOnACardTapAndPullToRefreshReloads() {
        newUser()
        join(1)
        // A last-shown time of 0 is far more than 4 hours ago, so the banner shows at launch.
        paper.write("last_tips_show_time", 0L)
        val a = home()
        val content = a.findViewById<ViewGroup>(android.R.id.content)
        fun banner() = content.findViewWithTag<View>("sneaker")?.let { texts(it) }
        assertTrue(wait { banner() != null })
        assertEquals("Hello|今日目标100个词，加油哦！！", banner())
        content.removeView(content.findViewWithTag("sneaker"))

        answer(1, 25)
        // The refresh listener is a private field, so it is read by reflection and called
        // directly, as a pull-down would call it.
        val refresh = SwipeRefreshLayout::class.java.getDeclaredField("mListener").apply { isAccessible = true }
        (refresh.get(a.swipe_refresh) as SwipeRefreshLayout.OnRefreshListener).onRefresh()
        assertTrue(wait { a.text_train_word_num.text == "25" })
        wait(500)
        assertNull(banner())
        // A card tap shows the banner though one was shown moments ago; 75 is the goal of 100
        // minus the 25 words answered.
        a.card_learn_today.performClick()
        assertEquals("Hello|还有75个词需要学习，继续努力！", banner())
    }

    @Test
    fun noBooksShowsTheEmptyCardAndAFailedLoadTheErrorCard() {
        newUser()
        val a = home()
        assertTrue(wait { a.layout_joined_empty.visibility == View.VISIBLE })
        assertEquals(View.VISIBLE, a.card_joined_place_holder.visibility)
        assertEquals(View.VISIBLE, a.layout_learn_history_2_no_data.visibility)
        a.layout_joined_empty.performClick()
        assertEquals(PlanListActivity::class.java.name, started()!!.component!!.className)

        // The API cache is destroyed before the offline launch, which must then show the error
        // card with the loading spinner gone.
        Paper.book(PaperBookNameProvider.getApiCacheBookName()).destroy()
        offline {
            val b = home()
            assertTrue(wait { b.layout_joined_error.visibility == View.VISIBLE })
            assertEquals(View.GONE, b.progress_joined_loading.visibility)
        }
    }

    @Test
    fun aWordArrivingAfterTheTabIsGoneIsDropped() {
        newUser()
        DictModule.getWords().saveWord("apple")
        DictModule.getWords().saveWord("run")
        paper.write("main_word_show_index", 0)
        // Built through a controller rather than start() so the test can drive pause, stop and
        // destroy itself.
        val c = Robolectric.buildActivity(MainActivity::class.java).setup()
        assertTrue(wait { c.get().scale_text_view.text.toString() == "apple" })
        ShadowToast.reset()
        c.get().text_learn_review_next.performClick() // asks for "run"
        c.pause().stop().destroy()
        wait(2000)
        // No toast: the word that comes back after destroy is dropped, yet the index was already
        // stored as 1.
        assertNull(toast())
        assertEquals(1, paper.read("main_word_show_index", -1))
    }
}
