package com.velnozo.dolphindict.learn

import android.app.Activity
import android.app.Dialog
import android.content.DialogInterface
import android.content.Intent
import android.os.Looper
import android.support.v7.app.AlertDialog
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.velnozo.dolphindict.AppTest
import com.velnozo.dolphindict.business.module.LearnModule
import com.velnozo.dolphindict.business.module.UserModule
import com.velnozo.dolphindict.controller.learn.LearningActivity
import com.velnozo.dolphindict.controller.learn.PlanDetailActivity
import com.velnozo.dolphindict.utils.PaperBookNameProvider
import io.paperdb.Paper
import io.reactivex.Observable
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import java.time.Duration

/** Steps the learning tests share: server-side set-up through the app's modules and screen look-ups. */
abstract class LearnAppTest : AppTest() {
    val app get() = RuntimeEnvironment.getApplication()
    val paper get() = Paper.book(PaperBookNameProvider.getDefaultBookName())

    /** Runs the main looper with its clock moving (posted delays fire) until [done] holds. */
    fun wait(ms: Long = 8000, done: () -> Boolean = { false }): Boolean {
        val end = System.currentTimeMillis() + ms
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
            if (done()) return true
            Thread.sleep(20)
        }
        // One last check, so a condition met on the final round still counts.
        return done()
    }

    /** The last answer of a request made through the app's module. */
    fun <T> get(o: Observable<T>): T {
        var v: T? = null
        var done = false
        // An error is thrown at once, and when several values arrive only the last is kept.
        o.subscribe({ v = it }, { throw it }, { done = true })
        // Fails the test when the stream never completes.
        check(idleUntil { done })
        // Fails when the stream completed without a value.
        return v!!
    }

    /** A user registered by a name that is no email address. */
    fun phoneUser() {
        get(UserModule.register("p${System.nanoTime()}", "secret1"))
    }

    /**
     * Every join has to report success before the test goes on.
     */
    fun join(vararg ids: Int) = ids.forEach { check(get(LearnModule.joinTrainBook(it)).isOk) }

    /**
     * The last emission of the list is used.
     */
    fun joined() = get(LearnModule.getJoinedTrainBookList().lastElement().toObservable()).data.map { it.id }

    /** Answers [n] questions of [book]; [right] picks the ones answered right. */
    fun answer(book: Int, n: Int, right: (Int) -> Boolean = { false }) = repeat(n) {
        // Words are requested in id order, so the questions come in a fixed order.
        val w = get(LearnModule.getNextWord(book, "id"))
        get(LearnModule.submitAnswer(w.word, book, w.recordId, if (right(it)) 1 else 0, w.word))
    }

    fun today() = get(LearnModule.getTodayTrainInfo().lastElement().toObservable()).data

    fun learning(book: Int): LearningActivity = start(LearningActivity::class.java,
            Intent(app, LearningActivity::class.java).putExtra(LearningActivity.getBookIdKey(), book))

    /** The plan detail of [book], opened as the plan lists open it. */
    fun detail(book: Int): PlanDetailActivity {
        val b = get(LearnModule.getAllTrainBookList().lastElement().toObservable()).data.first { it.id == book }
        val i = Intent(app, PlanDetailActivity::class.java)
        PlanDetailActivity.putBookExtras(i, b)
        // The pause gives the screen time to load its content.
        return start(PlanDetailActivity::class.java, i).also { wait(1000) }
    }

    /**
     * Taking the next started intent removes it, so each call sees a new one, or null when none is
     * left.
     */
    fun started(): Intent? = shadowOf(app).nextStartedActivity
    fun toast(): String? = ShadowToast.getTextOfLatestToast()
    fun dialog(): Dialog = ShadowDialog.getLatestDialog()
    fun button(which: Int) = (dialog() as AlertDialog).getButton(which).performClick()
    fun confirm() = button(DialogInterface.BUTTON_POSITIVE)

    /** The visible texts under [v], joined by "|". */
    fun texts(v: View): String = when {
        // A hidden or gone view hides its whole subtree, including its children's text.
        v.visibility != View.VISIBLE -> ""
        // Empty parts are dropped so no "||" appears.
        v is ViewGroup -> (0 until v.childCount).map { texts(v.getChildAt(it)) }.filter { it.isNotEmpty() }.joinToString("|")
        v is TextView -> v.text.toString()
        else -> ""
    }

    fun Activity.child(list: Int, i: Int): View = findViewById<ViewGroup>(list).getChildAt(i)
}
