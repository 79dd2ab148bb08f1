/*
 * Robolectric tests of LearningActivity, which asks one word per card. Helpers find the card on
 * the visible fragment and its answer box among the example's children, whose hint holds the
 * target word. Other helpers read the two players' state by reflection and click items in the
 * overflow popup. Tests type answers and tap card controls, then check both the views and the
 * records returned through today(). They cover the order dialog, answer checking, word splitting,
 * goal tips, share, feedback, quitting and the first-run guide.
 */
package com.velnozo.dolphindict.learn

import android.app.SearchManager
import android.content.Context
import android.support.v7.app.AlertDialog
import android.view.View
import android.widget.EditText
import android.widget.ListView
import android.widget.TextView
import com.bilibili.socialize.share.core.BiliShare
import com.bilibili.socialize.share.core.BiliShareStatusCode
import com.bilibili.socialize.share.core.shareparam.ShareParamImage
import com.google.android.exoplayer2.Player
import com.velnozo.dolphindict.R
import com.velnozo.dolphindict.business.module.DictModule
import com.velnozo.dolphindict.controller.MainActivity
import com.velnozo.dolphindict.controller.learn.LearningActivity
import com.velnozo.dolphindict.helper.ExoPlayerHelper
import kotlinx.android.synthetic.main.activity_learning.*
import kotlinx.android.synthetic.main.fragment_main_new.*
import kotlinx.android.synthetic.main.fragment_learning_new.view.*
import nl.dionsegijn.konfetti.ParticleSystem
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

class LearningTest : LearnAppTest() {
    /**
     * The fragment with userVisibleHint set is the page on screen.
     */
    private fun card(la: LearningActivity) = la.supportFragmentManager.fragments.firstOrNull { it.userVisibleHint }?.view

    private fun input(la: LearningActivity): EditText? = card(la)?.layout_example?.let { ex ->
        (0 until ex.childCount).map { ex.getChildAt(it) }.firstOrNull { it is EditText } as EditText?
    }

    /** Each of the screen's two players: whether its sound is ready and, while it plays, its address. */
    private fun players(la: LearningActivity) = listOf("exoWordPlayer", "exoSentencePlayer").map {
        // Reading the Kotlin delegate field and its value creates the helper if the screen has not
        // yet done so.
        val h = (LearningActivity::class.java.getDeclaredField("$it\$delegate").apply { isAccessible = true }.get(la) as Lazy<*>).value!!
        fun f(name: String) = ExoPlayerHelper::class.java.getDeclaredField(name).apply { isAccessible = true }.get(h)
        (f("prepared") as Boolean) to (if ((f("player") as Player).playWhenReady) (f("eventListener") as ExoPlayerHelper.MyEventListener).url else null)
    }

    /**
     * The first test deletes this key and then expects the order dialog.
     */
    private fun order(o: String) = paper.write(LearningActivity.BOOK_KEY_LEARN_ORDER_BY, o)

    @Test
    fun aCardAsksInTheChosenOrderChecksTheAnswerAndRecordsIt() {
        newUser()
        join(1)
        paper.delete(LearningActivity.BOOK_KEY_LEARN_ORDER_BY)
        val la = learning(1)
        // Descending A–Z puts water first and simple second.
        dialog().findViewById<View>(R.id.text_order_a_z_desc).performClick()
        assertTrue(wait { input(la)?.hint == "water" })
        // Not asserted; it only gives both players up to 3 seconds to prepare.
        wait(3000) { players(la).all { it.first } } // the sounds are ready
        val first = card(la)!!
        // Hint colour 0 keeps the target word invisible in the box.
        assertEquals(0, input(la)!!.currentHintTextColor) // the word is hidden until missed
        // The URL the word player is expected to play after a miss.
        val wordSound = get(DictModule.getWords().getSentenceAudio("water"))
        input(la)!!.setText("wine")
        first.btn_submit.performClick()
        // the word is heard again, the box is emptied and shows the word
        assertEquals(listOf(wordSound, null), players(la).map { it.second })
        assertEquals("", input(la)!!.text.toString())
        assertEquals(-1, first.btn_submit.progress)
        assertEquals(View.VISIBLE, first.text_dict.visibility)
        assertTrue(input(la)!!.currentHintTextColor != 0)
        input(la)!!.setText("water")
        first.btn_submit.performClick()
        assertTrue(wait { la.viewPager.currentItem == 1 })
        // Missed once and then typed right, water counts as a learned new word but not a correct
        // one.
        assertEquals(listOf(1, 0), today().let { listOf(it.learnedNewWord, it.correctWord) })

        assertTrue(wait { input(la)?.hint == "simple" })
        la.sb_collection.performClick()
        assertTrue(DictModule.getWords().containsWord("simple"))
        val second = card(la)!!
        // Skipping also moves on and counts as learned, with correct still 0.
        second.text_skip.performClick()
        assertTrue(wait { la.viewPager.currentItem == 2 })
        assertEquals(listOf(2, 0), today().let { listOf(it.learnedNewWord, it.correctWord) })
        second.text_dict.performClick()
        assertEquals("simple", started()!!.getStringExtra(SearchManager.QUERY))
    }

    @Test
    fun aTargetWithADotIsAskedAsItIsAndTheRestAsWholeWords() {
        newUser()
        join(7)
        order("word")
        val la = learning(7)
        assertTrue(wait { input(la)?.hint == "a.m." })
        val ex = card(la)!!.layout_example
        // Every example child is read as a TextView, the box included. Moment standing as its own
        // part shows the rest of the sentence split into whole words.
        val parts = (0 until ex.childCount).map { (ex.getChildAt(it) as TextView).text.toString() }
        assertTrue(parts.toString(), "moment" in parts)
    }

    /**
     * Types the target word from the hint, submits and waits for the tip dialog, so it only suits
     * answers that reach a tip.
     */
    private fun answerRight(la: LearningActivity) {
        assertTrue(wait { input(la)?.hint != null })
        input(la)!!.setText(input(la)!!.hint)
        card(la)!!.btn_submit.performClick()
        assertTrue(wait { la.layout_dialog.visibility == View.VISIBLE })
    }

    @Test
    fun goalTipsAt20And100WordsTheLastWithConfetti() {
        newUser()
        join(6)
        // Nineteen misses, then one right answer on screen: the 20th word, with 1 of 20 right, is
        // 5%.
        answer(6, 19)
        // Clearing the stored 20-word tip key lets that tip show again.
        paper.delete(LearningActivity.getTips20Key())
        order("id")
        val la = learning(6)
        answerRight(la)
        assertEquals("已经学习了20个单词，正确率5%，继续加油！", la.layout_dialog.findViewById<TextView>(R.id.text_content).text.toString())
        assertEquals(View.GONE, la.boom_view.visibility)
        la.text_continue.performClick()
        assertTrue(wait { la.viewPager.currentItem == 1 })
        la.finish()

        // 79 more misses make 99 words; the next right answer is the 100th, with 2 of 100 right,
        // 2%.
        answer(6, 79)
        val la2 = learning(6)
        answerRight(la2)
        assertEquals("今天已经学习了100个单词，正确率2%，完成了今天的目标！", la2.layout_dialog.findViewById<TextView>(R.id.text_content).text.toString())
        assertEquals(View.VISIBLE, la2.boom_view.visibility)
        // the confetti comes from across the width of the screen
        val location = ParticleSystem::class.java.getDeclaredField("location").apply { isAccessible = true }.get(la2.boom_view.getActiveSystems().single())
        val maxX = location.javaClass.getDeclaredField("maxX").apply { isAccessible = true }.get(location)
        assertEquals(la2.resources.displayMetrics.widthPixels + 50f, maxX)
        la2.text_stop.performClick()
        assertTrue(la2.isFinishing)
    }

    /**
     * Opens the overflow popup and clicks the list position whose menu item has the given id.
     */
    private fun menu(la: LearningActivity, item: Int) {
        la.image_action_more.performClick()
        val list = shadowOf(app).latestPopupWindow.contentView as ListView
        list.performItemClick(null, (0 until list.adapter.count).first { (list.adapter.getItem(it) as android.view.MenuItem).itemId == item }, 0)
    }

    /**
     * Sets the result the next share reports, picks the first target in the share dialog and
     * returns any toast raised.
     */
    private fun share(la: LearningActivity, result: Int): String? {
        ShadowToast.reset()
        BiliShare.setNextResult(result)
        menu(la, R.id.action_share)
        (dialog() as AlertDialog).listView.performItemClick(null, 0, 0)
        wait(300)
        return toast()
    }

    private fun feedback(la: LearningActivity): String? {
        ShadowToast.reset()
        menu(la, R.id.action_feedback)
        dialog().findViewById<EditText>(R.id.edit_content).setText("例句有误")
        confirm()
        wait { toast() != null }
        return toast()
    }

    @Test
    fun theMenuSharesTheCardSendsFeedbackAndQuitsThePlan() {
        newUser()
        join(2)
        order("id")
        // Home is opened first so its tab is alive to react when the plan is quit.
        val home = start(MainActivity::class.java)
        val la = learning(2)
        assertTrue(wait { input(la)?.hint != null })
        // A cancelled share raises no toast, and the shared content is an image.
        assertEquals(null, share(la, BiliShareStatusCode.ST_CODE_ERROR_CANCEL))
        assertTrue(BiliShare.getLastParam() is ShareParamImage)
        // A failed share raises no toast either.
        assertEquals(null, share(la, BiliShareStatusCode.ST_CODE_ERROR))
        assertEquals("分享成功", share(la, BiliShareStatusCode.ST_CODE_SUCCESSED))
        assertEquals("感谢您的反馈", feedback(la))
        offline { assertEquals("反馈发送失败", feedback(la)) }
        menu(la, R.id.action_quit)
        confirm()
        assertTrue(wait { la.isFinishing })
        // After quitting, book 2 is no longer in the joined list.
        assertFalse(2 in joined())
        assertTrue(wait { home.layout_joined_empty.visibility == View.VISIBLE }) // the home tab hears of it
    }

    @Test
    fun theFirstRunGuideShowsOnce() {
        newUser()
        join(1)
        order("id")
        // The guide key and the showcase preferences are both cleared so the guide shows on the
        // first launch.
        paper.delete("learn_guide_showed")
        app.getSharedPreferences("material_showcaseview_prefs", Context.MODE_PRIVATE).edit().clear().commit()
        fun guide(la: LearningActivity) = texts(la.window.decorView).contains(app.getString(R.string.showcase_learn_inbox))
        val la = learning(1)
        assertTrue(wait { guide(la) })
        la.finish()
        val again = learning(1)
        assertTrue(wait { input(again)?.hint != null })
        // A further 3 seconds makes sure the guide has not just been slow to appear.
        wait(3000)
        assertFalse(guide(again))
    }
}
