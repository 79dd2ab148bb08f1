/*
 * Exercises the payment flows under Robolectric against the test backend: donating from the pay
 * screen, buying a paid plan, and the pay SDK's bank picker. The app's pay sheet and the SDK's
 * "did you pay" dialog are both read from ShadowDialog, and the SDK's hidden WebView is reached by
 * reflection to pull out the order number it creates. A test marks that order paid through
 * Backend.setPaid before answering the dialog, so each flow can end in either a paid or an unpaid
 * outcome. Success and failure show as toasts, told apart by their text and background colour, and
 * waits go through the AppTest helper idleUntil.
 */
package com.velnozo.dolphindict.pay

import android.app.Activity
import android.content.Intent
import android.graphics.drawable.ColorDrawable
import android.os.Looper
import android.view.View
import android.webkit.WebView
import android.widget.ListView
import android.widget.TextView
import backend.Backend
import com.base.bj.paysdk.TrSelectListActivity
import com.base.bj.paysdk.domain.TrBank
import com.base.bj.paysdk.utils.TrPay
import com.velnozo.dolphindict.AppTest
import com.velnozo.dolphindict.R
import com.velnozo.dolphindict.business.module.CommonModule
import com.velnozo.dolphindict.business.module.LearnModule
import com.velnozo.dolphindict.business.module.UserModule
import com.velnozo.dolphindict.controller.MainActivity
import com.velnozo.dolphindict.controller.PayActivity
import com.velnozo.dolphindict.controller.PayListActivity
import com.velnozo.dolphindict.controller.learn.LearningActivity
import com.velnozo.dolphindict.controller.learn.PlanDetailActivity
import io.reactivex.Observable
import kotlinx.android.synthetic.main.activity_main_new.*
import kotlinx.android.synthetic.main.activity_pay.*
import kotlinx.android.synthetic.main.activity_pay_list.btn_donate as listDonate
import kotlinx.android.synthetic.main.activity_pay_list.recycler as payRows
import kotlinx.android.synthetic.main.activity_pay_list.text_empty
import kotlinx.android.synthetic.main.activity_plan_detail.btn_buy
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import java.time.Duration

class PayTest : AppTest() {
    private val app get() = RuntimeEnvironment.getApplication()
    /**
     * ARGB colours compared with the toast background in toastColor: green for a thank-you, red
     * for a failed payment.
     */
    private val green = 0xFF388E3C.toInt()
    private val red = 0xFFD50000.toInt()
    /**
     * Saved as the avatar before paying, in both flows that set user info.
     */
    private val AVATAR = "http://media-store.storage.example/images/common/a1"

    /**
     * Subscribes, keeps the last item, rethrows any error from the error callback and waits for
     * completion; last!! fails when the stream completes without an item.
     */
    private fun <T> await(o: Observable<T>): T {
        var last: T? = null
        var done = false
        o.subscribe({ last = it }, { throw it }, { done = true })
        check(idleUntil { done })
        return last!!
    }

    /**
     * Assumes the toast's custom view has a plain ColorDrawable background; any other background
     * makes the cast fail.
     */
    private fun toastColor() = (ShadowToast.getLatestToast().view!!.background as ColorDrawable).color

    private fun waitToast(text: String) = assertTrue(text, idleUntil { ShadowToast.getTextOfLatestToast() == text })

    /** Clicks a row of the pay sheet the app shows. */
    private fun payBy(id: Int) = ShadowDialog.getLatestDialog().findViewById<View>(id).performClick()

    /**
     * WeChat: the off-screen pay page "finishes loading" (Robolectric loads nothing), the SDK orders and
     * opens the order's page, then asks whether the user paid. Returns the order number.
     */
    private fun wechatOrder(activity: Activity): String {
        // The SDK keeps its WebView in a private field of the TrPay instance for this activity, so
        // reflection is the only way to drive it.
        val field = TrPay::class.java.getDeclaredField("webView").apply { isAccessible = true }
        val view = field.get(TrPay.getInstance(activity)) as WebView
        val web = shadowOf(view)
        // Calling onPageFinished by hand is what moves the SDK on to place the order and load the
        // order's page.
        web.webViewClient.onPageFinished(view, web.lastLoadedUrl)
        assertTrue(idleUntil { web.lastLoadedUrl.contains("orderNo=") })
        // One second of main-looper time lets the delayed "did you pay" dialog appear before it is
        // checked.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        assertEquals("是否已完成支付？", ShadowDialog.getLatestDialog().findViewById<TextView>(R.id.tv_alertDialog_content).text)
        // The order number is everything after orderNo= in the last URL, e.g. "…?orderNo=123"
        // gives "123".
        return web.lastLoadedUrl.substringAfter("orderNo=")
    }

    /**
     * Taps the confirm button of the SDK's dialog when paid is true, the cancel button otherwise.
     */
    private fun answer(paid: Boolean) = ShadowDialog.getLatestDialog()
            .findViewById<View>(if (paid) R.id.alertDialog_btn_confirm else R.id.alertDialog_btn_cancel).performClick()

    /**
     * Takes the next started intent, checks it targets PayListActivity and builds that activity
     * through a controller, so the test can later pause and resume it.
     */
    private fun nextController() = Robolectric.buildActivity(PayListActivity::class.java,
            shadowOf(app).nextStartedActivity.also { assertEquals(PayListActivity::class.java.name, it.component!!.className) })
            .setup()

    /**
     * Asks the server for the joined books and reports whether bookId is among them.
     */
    private fun joined(bookId: Int) = await(LearnModule.getJoinedTrainBookList()).data.any { it.id == bookId }

    @Test
    fun donateFromMineTabUnpaidFailsPaidIsListed() {
        newUser()
        // the trade name comes from the nickname
        await(UserModule.saveUserInfo(AVATAR, "Dolphin", 1, "", "", ""))
        val main = start(MainActivity::class.java)
        // Page 2 of the main pager is the mine tab; its donate row only exists once that page's
        // view has been made.
        main.viewPager.currentItem = 2
        idleUntil { main.findViewById<View>(R.id.text_donate) != null }
        main.findViewById<View>(R.id.text_donate).performClick()
        val list = nextController()
        // With no payments yet the list shows its empty text.
        assertTrue(idleUntil { list.get().text_empty.visibility == View.VISIBLE })
        list.get().listDonate.performClick()
        val pay = next() as PayActivity

        // The fixed amount fails through the pay_zhifubao row: red toast, and the pay screen stays
        // open for another try.
        pay.checkbox_10.performClick()
        pay.btn_donate.performClick()
        payBy(R.id.pay_zhifubao)
        waitToast("支付失败：支付未完成")
        assertEquals(red, toastColor())
        assertFalse(pay.isFinishing)

        // Focusing the custom field makes the typed 3.5 the amount instead of the picked one.
        pay.checkbox_custom.requestFocus()
        pay.checkbox_custom.setText("3.5")
        pay.btn_donate.performClick()
        payBy(R.id.pay_wechat)
        // setPaid marks the SDK's order as paid on the server; answering "paid" afterwards then
        // counts as a real payment.
        assertTrue(Backend.setPaid(wechatOrder(pay)))
        answer(true)
        waitToast("感谢您的捐助！")
        assertEquals(green, toastColor())
        assertTrue(pay.isFinishing)
        // the app reports the payment after thanking; the list reloads once the record is there
        assertTrue(idleUntil { await(CommonModule.getPayInfo(1, 0, 100, "createTime desc")).data.isNotEmpty() })
        // Pausing and resuming makes the list load its records again.
        list.pause().resume()
        val rows = list.get().payRows
        assertTrue(idleUntil { rows.adapter.itemCount == 1 })
        // Lays out the list by hand so that getChildAt(0) returns a bound row.
        rows.measure(0, 0); rows.layout(0, 0, 1000, 1000)
        val row = rows.getChildAt(0)
        // The trade name is the nickname followed by a fixed suffix.
        assertEquals("Dolphin-捐助", row.findViewById<TextView>(R.id.text_name).text.toString())
        assertTrue(row.findViewById<TextView>(R.id.text_amount).text.contains("3.5"))
        assertEquals(View.GONE, list.get().text_empty.visibility)
    }

    @Test
    fun typedAmountZeroEmptyOrDotIsRefused() {
        newUser()
        val pay = start(PayActivity::class.java)
        pay.checkbox_custom.requestFocus() // the typed field replaces the picked amount
        // null means no text is typed, so the first pass tries the empty field as focused; then
        // "0", "." and "" are each refused with a toast and no pay sheet.
        for (typed in listOf(null, "0", ".", "")) {
            if (typed != null) pay.checkbox_custom.setText(typed)
            // Clearing toasts each pass keeps an earlier pass's toast from satisfying this pass's
            // check.
            ShadowToast.reset()
            pay.btn_donate.performClick()
            assertEquals("请输入有效金额", ShadowToast.getTextOfLatestToast())
            assertNull(ShadowDialog.getLatestDialog())
        }
    }

    @Test
    fun wechatNotPaidOrNotFinishedIsAFailure() {
        newUser()
        val pay = start(PayActivity::class.java)
        pay.btn_donate.performClick()
        payBy(R.id.pay_wechat)
        // The order is never marked paid, so answering "paid" still fails, with a different
        // message from answering "not paid".
        wechatOrder(pay)
        answer(true) // says paid, the pay server says not
        waitToast("支付失败：支付失败")
        pay.btn_donate.performClick()
        payBy(R.id.pay_wechat)
        wechatOrder(pay)
        answer(false)
        waitToast("支付失败：支付未完成")
        assertFalse(pay.isFinishing)
    }

    @Test
    fun buyPaidPlanUnpaidStaysLockedPaidJoins() {
        newUser()
        await(UserModule.saveUserInfo(AVATAR, "", 1, "", "", "")) // an avatar URL must not reach the query
        // Picks the first book that costs money after its discount, e.g. price 6 with priceOff 1
        // gives 6 > 0, while a priceOff of 0 would make it free.
        val book = await(LearnModule.getAllTrainBookList()).data.first { it.price * it.priceOff > 0 }
        val intent = Intent(app, PlanDetailActivity::class.java)
        // putBookExtras writes the chosen book into the intent that opens the detail page.
        PlanDetailActivity.putBookExtras(intent, book)
        val plan = start(PlanDetailActivity::class.java, intent)
        assertEquals(View.VISIBLE, plan.btn_buy.visibility)

        plan.btn_buy.performClick()
        payBy(R.id.pay_zhifubao)
        // After the failed payment the buy button becomes clickable again and the book stays
        // unjoined.
        assertTrue(idleUntil { plan.btn_buy.isClickable })
        assertEquals("支付失败:支付未完成", ShadowToast.getTextOfLatestToast())
        assertFalse(joined(book.id))

        plan.btn_buy.performClick()
        payBy(R.id.pay_wechat)
        assertTrue(Backend.setPaid(wechatOrder(plan)))
        answer(true)
        // A paid order starts LearningActivity and the server then lists the book as joined.
        assertTrue(idleUntil { shadowOf(app).peekNextStartedActivity() != null })
        assertEquals(LearningActivity::class.java.name, shadowOf(app).nextStartedActivity.component!!.className)
        assertTrue(joined(book.id))
    }

    @Test
    fun bankListFromPayServerReturnsThePick() {
        // reqCode 1 asks the SDK's list for banks; the list is filled from the pay server.
        val intent = Intent(app, TrSelectListActivity::class.java).putExtra("reqCode", 1)
        val banks = start(TrSelectListActivity::class.java, intent)
        val list = banks.findViewById<ListView>(R.id.lv_select_data)
        assertTrue(idleUntil { list.adapter.count > 0 })
        assertEquals("选择开户行", banks.findViewById<TextView>(R.id.tv_title).text)
        assertEquals("工商银行", list.adapter.getItem(0))
        // Picking row 1 returns that bank's TrBank under "SelBank" with result code 1, and the
        // list finishes.
        shadowOf(list).performItemClick(1)
        assertEquals(1, shadowOf(banks).resultCode)
        val bank = shadowOf(banks).resultIntent.getSerializableExtra("SelBank") as TrBank
        assertEquals(list.adapter.getItem(1), bank.name)
        assertTrue(banks.isFinishing)

        // With the pay server out of reach, the list says so.
        offline {
            start(TrSelectListActivity::class.java, intent)
            waitToast("操作失败！")
        }
    }
}
