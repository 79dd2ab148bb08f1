/*
 * Robolectric tests of the joined-books screen and the learned-words screen. Each test joins books
 * and answers words through the shared helpers, then walks the screens: the main screen's third
 * page, its joined-plan entry, a book row, and the MyLearnedWordActivity started with the captured
 * intent. The second test checks one row's fields. It also checks that each sort header reorders
 * the list and flips its arrow on a second tap.
 */
package com.velnozo.dolphindict.learn

import android.app.SearchManager
import android.support.v7.widget.RecyclerView
import android.view.View
import android.widget.ProgressBar
import android.widget.RatingBar
import android.widget.TextView
import com.velnozo.dolphindict.R
import com.velnozo.dolphindict.controller.MainActivity
import com.velnozo.dolphindict.controller.learn.MyJoinedBookActivity
import com.velnozo.dolphindict.controller.learn.MyLearnedWordActivity
import com.velnozo.dolphindict.controller.learn.WordCardActivity
import kotlinx.android.synthetic.main.activity_main_new.viewPager
import kotlinx.android.synthetic.main.activity_user_learned_word.*
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf

class JoinedAndLearnedTest : LearnAppTest() {
    @Test
    fun joinedBooksFromMineTabAreListedAndATapOpensTheirLearnedWords() {
        newUser()
        join(1, 5)
        answer(1, 1) // apple
        answer(5, 1) // travel
        val main = start(MainActivity::class.java)
        // The joined-plan entry lives on page 2, whose views are built after the switch, hence the
        // wait below.
        main.viewPager.currentItem = 2
        assertTrue(wait(2000) { main.findViewById<View>(R.id.text_joined_plan) != null })
        main.findViewById<View>(R.id.text_joined_plan).performClick()
        val a = next() as MyJoinedBookActivity
        val list = a.findViewById<RecyclerView>(R.id.recycler)
        assertTrue(wait { list.childCount == 2 })
        // Book 5, whose word was answered last, is the first row.
        assertEquals("旅行英语|出门在外最常用到的单词。|基础词汇|从最常用的日常单词开始，打好词汇基础。", texts(list))
        assertEquals(2f, list.getChildAt(0).findViewById<RatingBar>(R.id.rating_bar).rating)
        list.getChildAt(0).performClick()
        val i = started()!!
        assertEquals(MyLearnedWordActivity::class.java.name, i.component!!.className)
        assertEquals(5, i.getIntExtra(MyLearnedWordActivity.bookIdKey, -1))
        val learned = start(MyLearnedWordActivity::class.java, i)
        assertTrue(wait { learned.recycler.adapter.itemCount > 0 })
        // Only the word answered in book 5 is listed, not apple from book 1.
        assertEquals("travel", texts(learned.recycler).substringBefore("|"))
        assertEquals(1, learned.recycler.adapter.itemCount)
    }

    @Test
    fun learnedWordsShowWeightAndTimeAndSortEachWayBothWays() {
        newUser()
        join(2)
        answer(2, 1) // run missed
        // The pauses give each batch a distinct learn time for the time sort.
        Thread.sleep(20)
        answer(2, 4) { it % 2 == 0 } // learn and improve right, decide and remember missed
        Thread.sleep(20)
        answer(2, 1) { true } // travel right, last
        val a = start(MyLearnedWordActivity::class.java)
        // Six distinct words were answered: run, learn, decide, improve, remember and travel.
        // Decide is awaited as the first row of the opening order.
        assertTrue(wait { a.recycler.adapter.itemCount == 6 && a.recycler.childCount > 0 && texts(a.recycler.getChildAt(0)).endsWith("判决") })
        val row = a.recycler.getChildAt(0)
        assertEquals("decide|上次学习：今天|决定；解决；判决", texts(row))
        assertEquals(3, row.findViewById<ProgressBar>(R.id.progress_weight).progress) // weight 7 of 10

        // Taps a header, waits for the expected first word, then checks that the end-side drawable
        // (index 2) is the given arrow.
        fun sort(header: View, label: TextView, first: String, arrow: Int) {
            header.performClick()
            assertTrue(first, wait { (a.recycler.getChildAt(0)?.findViewById<TextView>(R.id.text_word)?.text ?: "") == first })
            assertEquals(arrow, shadowOf(label.compoundDrawables[2]).createdFromResId)
        }
        val up = R.drawable.ic_arrow_drop_up_black_24dp
        val down = R.drawable.ic_arrow_drop_down_black_24dp
        // A second tap on a header reverses its order. The first tap sorts names and weight
        // descending but time ascending: run, answered first, leads, then travel, answered last.
        sort(a.layout_sort_name, a.text_sort_name, "travel", down)
        sort(a.layout_sort_name, a.text_sort_name, "decide", up)
        sort(a.layout_sort_time, a.text_sort_time, "run", up)
        sort(a.layout_sort_time, a.text_sort_time, "travel", down)
        sort(a.layout_sort_weight, a.text_sort_weight, "decide", down)
        sort(a.layout_sort_weight, a.text_sort_weight, "improve", up)

        a.recycler.getChildAt(0).performClick()
        assertEquals("improve", started()!!.getStringExtra(SearchManager.QUERY))
        // The card screen gets the learned words as its source and weight, the last sort used, as
        // its order.
        a.float_btn.performClick()
        val cards = started()!!
        assertEquals(WordCardActivity::class.java.name, cards.component!!.className)
        assertEquals(WordCardActivity.learnedKey() + "|weight", cards.getStringExtra(WordCardActivity.dataSourceKey()) + "|" + cards.getStringExtra(WordCardActivity.orderKey()))
    }
}
