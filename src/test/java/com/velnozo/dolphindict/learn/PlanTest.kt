/*
 * Drives the learning-plan screens end to end under Robolectric: the plan list grouped by type,
 * one type's grid, a plan's detail page, and the join, quit and buy buttons on that page. Each
 * test sets up a user and joined books through the LearnAppTest helpers, then starts activities
 * and picks up the screens they open with next, so the steps rely on the order in which screens
 * are started. Results are checked both on screen and against the server through LearnModule, for
 * example whether a book counts as joined. limitDialog is shared by the free-book-limit test and
 * returns the dialog a refused join brings up.
 */
package com.velnozo.dolphindict.learn

import android.app.Dialog
import android.content.DialogInterface
import android.support.v7.widget.RecyclerView
import android.view.View
import android.widget.TextView
import com.velnozo.dolphindict.R
import com.velnozo.dolphindict.business.module.LearnModule
import com.velnozo.dolphindict.business.module.UserModule
import com.velnozo.dolphindict.controller.MainActivity
import com.velnozo.dolphindict.controller.PayListActivity
import com.velnozo.dolphindict.controller.SettingsActivity
import com.velnozo.dolphindict.controller.learn.LearningActivity
import com.velnozo.dolphindict.controller.learn.PlanDetailActivity
import com.velnozo.dolphindict.controller.learn.PlanListActivity
import com.velnozo.dolphindict.controller.learn.PlanTypedListActivity
import kotlinx.android.synthetic.main.activity_plan_detail.*
import kotlinx.android.synthetic.main.fragment_main_new.*
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowDialog

/**
 * The 1000dp-tall screen lets the RecyclerViews lay out every section and grid cell, since
 * getChildAt only reaches children that have been laid out.
 */
@Config(qualifiers = "w360dp-h1000dp")
class PlanTest : LearnAppTest() {
    @Test
    fun plansByTypeLeadToADetailWhoseJoinStartsLearning() {
        newUser()
        // The home screen is started first and kept, so that its joined-plans list can be checked
        // after the join at the end.
        val home = start(MainActivity::class.java)
        val list = start(PlanListActivity::class.java)
        val sections = list.findViewById<RecyclerView>(R.id.recycler)
        assertTrue(wait { sections.childCount == 3 })
        // Three type sections in server order; the third label joins two types with a comma.
        assertEquals(listOf("入门", "考试", "生活,旅行"), (0..2).map { sections.getChildAt(it).findViewById<TextView>(R.id.text_type).text.toString() })
        // The first card of the second section, as texts renders it: title, star rating and price.
        assertEquals("四级核心词|★★★☆☆|￥6.00", texts(sections.getChildAt(1).findViewById<RecyclerView>(R.id.recycler_parent).getChildAt(0)))
        // text_more of the third section opens PlanTypedListActivity for that type, which the grid
        // checks below read.
        sections.getChildAt(2).findViewById<View>(R.id.text_more).performClick()
        val typed = next()
        val grid = typed.findViewById<RecyclerView>(R.id.recycler)
        assertTrue(wait { grid.childCount == 3 })
        assertEquals("生活,旅行", typed.title.toString())
        // spans 3, 3 and 6 of the 6-span grid: two books share the first row, the third fills the next
        val (a, b, c) = (0..2).map { grid.getChildAt(it) }
        assertTrue(b.left > a.right && c.left == a.left && c.right == b.right && c.top > a.bottom)
        // The second cell is the free book with id 6, whose id is checked on the learning intent.
        grid.getChildAt(1).performClick()

        val detail = next() as PlanDetailActivity
        assertEquals("词汇全览|20 词|免费", listOf(detail.text_title, detail.text_word_count, detail.text_price).joinToString("|") { it.text })
        // The first page holds all 20 words, so the adapter should reach exactly 20 items.
        assertTrue(wait { detail.recycler.adapter.itemCount == 20 })
        var announced = 0
        // Counts the items added after the first page, so a later page that inserts anything shows
        // up as a non-zero count.
        detail.recycler.adapter.registerAdapterDataObserver(object : RecyclerView.AdapterDataObserver() {
            override fun onItemRangeInserted(positionStart: Int, itemCount: Int) {
                announced += itemCount
            }
        })
        detail.recycler.scrollToPosition(19) // asks for the page after the last word, which is empty
        wait(1000)
        // The count stays at 20 and nothing is announced: an empty next page must add no rows and
        // send no insert.
        assertEquals(listOf(20, 0), listOf(detail.recycler.adapter.itemCount, announced))
        // Joining a free book finishes the detail page and starts LearningActivity with the book
        // id as an extra.
        detail.btn_join.performClick()
        assertTrue(wait { detail.isFinishing })
        val learn = started()!!
        assertEquals(LearningActivity::class.java.name, learn.component!!.className)
        assertEquals(6, learn.getIntExtra(LearningActivity.getBookIdKey(), -1))
        // the joined state reaches the home tab and the open list
        assertTrue(wait { texts(home.recycler_joined_train).startsWith("词汇全览") })
        // The typed list's adapter, still open behind the detail page, must mark book 6 as joined
        // without being reopened.
        assertTrue(wait { (grid.adapter as PlanTypedListActivity.MyAdapter).items.single { it.id == 6 }.isJoined == 1 })
    }

    /**
     * Opens the detail page for book, taps join and waits for a dialog; used where the join is
     * expected to hit the free-book limit.
     */
    private fun limitDialog(book: Int): Dialog {
        val d = detail(book)
        d.btn_join.performClick()
        assertTrue(wait { ShadowDialog.getLatestDialog()?.isShowing == true })
        return dialog()
    }

    @Test
    fun freeBookLimitDependsOnSharingAndABoundEmail() {
        // A phone user with two joined books is refused at the third; the tip names the count 2
        // and btn_left leads to SettingsActivity.
        phoneUser()
        join(1, 2)
        limitDialog(5).run {
            assertTrue(findViewById<TextView>(R.id.text_joined_tip).text.contains("加入2个"))
            findViewById<View>(R.id.btn_left).performClick()
        }
        assertEquals(SettingsActivity::class.java.name, started()!!.component!!.className)

        // A new user reaches the limit only at four books; btn_left is hidden and btn_right opens
        // PayListActivity, and the refused book 7 stays unjoined.
        newUser()
        join(1, 2, 5, 6)
        limitDialog(7).run {
            assertTrue(findViewById<TextView>(R.id.text_joined_tip).text.contains("加入4个"))
            assertEquals(View.GONE, findViewById<View>(R.id.btn_left).visibility)
            findViewById<View>(R.id.btn_right).performClick()
        }
        assertEquals(PayListActivity::class.java.name, started()!!.component!!.className)
        assertFalse(7 in joined())

        get(UserModule.updateUserInfoShared())
        val d = detail(7)
        d.btn_join.performClick()
        assertTrue(wait { d.isFinishing })
        assertTrue(7 in joined())
    }

    @Test
    fun quitAsksFirstAndAnUnpaidBookStaysLocked() {
        newUser()
        join(1)
        val d = detail(1)
        // An already joined book shows no join button, only quit.
        assertEquals(View.GONE, d.btn_join.visibility)
        d.btn_quit.performClick()
        // Cancelling the quit question leaves the book joined; only the confirmed second quit
        // removes it.
        button(DialogInterface.BUTTON_NEGATIVE)
        wait(500)
        assertEquals(listOf(1), joined())
        d.btn_quit.performClick()
        confirm()
        assertTrue(wait { d.isFinishing })
        assertEquals(listOf<Int>(), joined())
        // a failed look at the joined books frees the join button again
        val again = detail(1)
        again.btn_join.performClick()
        // Offline, the failed lookup must leave the join button clickable again with its progress
        // reset to 0.
        offline { assertTrue(wait { again.btn_join.isClickable }) }
        assertEquals(0, again.btn_join.progress)

        // Book 3 costs 6.00, so the page shows the price on a buy button and hides join.
        val paid = detail(3)
        assertEquals("￥6.00|购买 ￥6.00", paid.text_price.text.toString() + "|" + paid.btn_buy.text)
        assertEquals(View.GONE, paid.btn_join.visibility)
        paid.btn_buy.performClick()
        // Paying through the pay_zhifubao row fails here; the buy button must be usable again, no
        // screen is started, and the server still refuses a direct join of book 3.
        dialog().findViewById<View>(R.id.pay_zhifubao).performClick()
        assertTrue(wait { toast()?.startsWith("支付失败") == true })
        assertTrue(paid.btn_buy.isClickable)
        assertNull(started())
        assertFalse(get(LearnModule.joinTrainBook(3)).isOk)
    }
}
