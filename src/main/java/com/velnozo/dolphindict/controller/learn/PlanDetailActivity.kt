/*
 * Shows the detail page of a training word book whose data arrives as Intent extras, and lets the
 * user join, buy, quit or start learning it. putBookExtras writes the extras that initData reads
 * back into the price, priceOff, bookId and name fields, which then drive the price label, which
 * buttons are shown and the launch of LearningActivity. initData runs once from onCreate after the
 * RecyclerView has its adapter; it fills the labels, wires the click listeners and loads the
 * book's words in pages of 20. Successful join, buy and quit actions post JoinedStateChanged on
 * the default EventBus, and a successful join or purchase ends with startLearning, which finishes
 * this screen.
 */
package com.velnozo.dolphindict.controller.learn

import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.support.v7.app.AlertDialog
import android.support.v7.widget.LinearLayoutManager
import android.view.View
import android.view.Window
import android.widget.TextView

import com.base.bj.paysdk.utils.TrPay
import com.bumptech.glide.Glide
import com.velnozo.dolphindict.R
import com.velnozo.dolphindict.adapter.WordListAdapter
import com.velnozo.dolphindict.business.module.LearnModule
import com.velnozo.dolphindict.business.module.UserModule
import com.velnozo.dolphindict.business.objs.common.TrainNewBook
import com.velnozo.dolphindict.controller.BaseActivity
import com.velnozo.dolphindict.controller.MainActivity
import com.velnozo.dolphindict.controller.PayActivity
import com.velnozo.dolphindict.controller.PayListActivity
import com.velnozo.dolphindict.controller.SettingsActivity
import com.velnozo.dolphindict.event.JoinedStateChanged
import com.velnozo.dolphindict.helper.EndlessRecyclerViewScrollListener
import com.velnozo.dolphindict.helper.FeedbackHelper
import com.velnozo.dolphindict.obj.Item
import com.velnozo.dolphindict.utils.T
import com.velnozo.dolphindict.view.DividerItemDecoration

import kotlinx.android.synthetic.main.activity_plan_detail.*

import org.greenrobot.eventbus.EventBus

/**
 * Holds no data of its own until initData runs, so it must be started with an Intent filled by
 * putBookExtras; without those extras bookId becomes -1, the name is empty and the price is free.
 */
class PlanDetailActivity : BaseActivity() {

    /**
     * The extra keys are private and only reachable through the getters below, so callers and
     * initData share one set of key strings.
     */
    companion object {
        private val nameKey = "INTENT_NAME"
        private val descKey = "INTENT_DESC"
        private val wordCountKey = "INTENT_WORD_COUNT"
        private val priceKey = "INTENT_PRICE"
        private val priceOffKey = "INTENT_PRICE_OFF"
        private val bookIdKey = "INTENT_BOOKID"
        private val coverKey = "INTENT_COVER"
        private val isJoinedKey = "INTENT_IS_JOINED"
        private val levelKey = "INTENT_LEVEL"

        fun getNameKey(): String {
            return nameKey
        }

        fun getDescKey(): String {
            return descKey
        }

        fun getWordCountKey(): String {
            return wordCountKey
        }

        fun getPriceKey(): String {
            return priceKey
        }

        fun getPriceOffKey(): String {
            return priceOffKey
        }

        fun getBookIdKey(): String {
            return bookIdKey
        }

        fun getCoverKey(): String {
            return coverKey
        }

        fun getIsJoinedKey(): String {
            return isJoinedKey
        }

        fun getLevelKey(): String {
            return levelKey
        }

        /**
         * Fills a launching Intent from a TrainNewBook. initData reads bookId, word count and
         * isJoined with getIntExtra and price, priceOff and level with getFloatExtra, so the
         * getters must supply exactly those types; an extra of another type is read back as the
         * default instead.
         */
        fun putBookExtras(intent: Intent, obj:TrainNewBook) {
            intent.putExtra(PlanDetailActivity.getNameKey(), obj.getName())
            intent.putExtra(PlanDetailActivity.getWordCountKey(), obj.getWordCount())
            intent.putExtra(PlanDetailActivity.getDescKey(), obj.getDesc())
            intent.putExtra(PlanDetailActivity.getBookIdKey(), obj.getId())
            intent.putExtra(PlanDetailActivity.getCoverKey(), obj.getCover())
            intent.putExtra(PlanDetailActivity.getIsJoinedKey(), obj.getIsJoined())
            intent.putExtra(PlanDetailActivity.getLevelKey(), obj.getLevel())
            intent.putExtra(PlanDetailActivity.getPriceKey(), obj.getPrice())
            intent.putExtra(PlanDetailActivity.getPriceOffKey(), obj.getPriceOff())
        }
    }

    private val maxPermission = "Permission-MAX"
    private val donatePermission = "Permission-Donate"
    private val shareOrDonatePermission = "Permission-ShareOrDonate"

    /**
     * The effective price is always price * priceOff, with priceOff acting as a multiplier, e.g.
     * price 10.0 and priceOff 0.8 give 8.00; a product of zero or less makes the book free.
     */
    private var price = 0.0f
    private var priceOff = 1.0f
    /**
     * Stays 0 until initData runs and becomes -1 when the Intent lacks the id extra; every request
     * on this screen sends this value.
     */
    private var bookId = 0
    private var name = ""

    /**
     * The adapter must be set before initData, because the paging and first-load callbacks cast
     * the recycler's adapter to WordListAdapter.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_plan_detail)
        setSupportActionBar(toolbar)
        showHomeButton()
        supportActionBar?.setTitle("")

        val layoutManager = LinearLayoutManager(this)
        recycler.setLayoutManager(layoutManager)
        val divider = resources.getDrawable(R.drawable.divider)
        // Alpha 50 out of 255 makes the divider drawable faint.
        divider.setAlpha(50)
        recycler.addItemDecoration(DividerItemDecoration(divider, resources.getDimensionPixelSize(R.dimen.divider_height)))
        recycler.setAdapter(WordListAdapter())
        initData()

    }

    fun getPrice(): Float {
        return price
    }

    fun getPriceOff(): Float {
        return priceOff
    }

    fun getBookId(): Int {
        return bookId
    }

    fun getName(): String {
        return name
    }

    /**
     * Runs once: it reads the extras into fields first, because the labels, button visibility and
     * listeners set up below all depend on price, priceOff, bookId and name.
     */
    fun initData() {
        // The loading state is cleared only by clearLoading, error or noData in the word-list
        // callbacks further down.
        showLoading()
        bookId = intent.getIntExtra(getBookIdKey(), -1)
        name = intent.getStringExtra(getNameKey()) ?: ""
        val wordCount = intent.getIntExtra(getWordCountKey(), 0)
        price = intent.getFloatExtra(getPriceKey(), 0.0f)
        priceOff = intent.getFloatExtra(getPriceOffKey(), 1.0f)
        text_title.setText(name)
        try {
            val count: String
            // Rounds the count down to hundreds by digit count: 345 gives "300", 1234 gives
            // "1200", 12345 gives "12300" and 1234567 gives "1234500"; counts of one or two digits
            // are shown unchanged, and a failure here only skips the label.
            when (wordCount.toString().length) {
                0 -> count = "0"
                1, 2 -> count = wordCount.toString()
                3 -> {
                    count = wordCount.toString().substring(0, 1) + "00"
                }
            // 千
                4 -> {
                    count = wordCount.toString().substring(0, 2) + "00"
                }
            // 万
                5 -> {
                    count = wordCount.toString().substring(0, 3) + "00"
                }
            // 十万
                6 -> {
                    count = wordCount.toString().substring(0, 4) + "00"
                }
            // 百万
                else -> {
                    count = wordCount.toString().substring(0, 5) + "00"
                }
            }
            text_word_count.setText(getString(R.string.word_count).replace("{0}", count))
        } catch (e: Exception) {
            e.printStackTrace()
        }
        text_desc.setText(intent.getStringExtra(getDescKey()))

        rating_bar.setRating(intent.getFloatExtra(getLevelKey(), 0.0f))
        // Formatted once and reused by the buy button text and the pay callbacks, e.g. 10.0 * 0.8
        // gives "8.00".
        val priceStr = java.lang.String.format("%.2f", price * priceOff)

        // The pay SDK is initialised only when the effective price is positive; free books show
        // the free label instead of the fee.
        text_price.setText(if (price * priceOff > 0.0f) {
            TrPay.getInstance(this).init("YOUR_TRPAY_APP_KEY", "dolphin")
            getText(R.string.price_fee).toString().replace("{0}", priceStr)
        } else {
            getText(R.string.price_free)
        })
        // Set for every book, but the buy button is only made visible below for paid books that
        // are not joined.
        btn_buy.setText(getString(R.string.buy_normal).replace("{0}", priceStr))
        Glide.with(this)
                .load(intent.getStringExtra(getCoverKey()))
                .centerCrop()
                .placeholder(R.drawable.placeholder)
                .crossFade()
                .into(image_cover)

        // An isJoined extra of 1 means joined, and the default -1 counts as not joined. Joined
        // books show the quit layout, but the quit button is hidden for paid ones; unjoined books
        // show buy when paid and join when free.
        if (intent.getIntExtra(getIsJoinedKey(), -1) == 1) {
            layout_quit.setVisibility(View.VISIBLE)
            btn_join.setVisibility(View.GONE)
            if (price * priceOff > 0) {
                btn_quit.setVisibility(View.GONE)
            }
        } else {
            layout_quit.setVisibility(View.GONE)
            if (price * priceOff > 0) {
                btn_buy.setVisibility(View.VISIBLE)
            } else {
                btn_join.setVisibility(View.VISIBLE)
            }
        }
        // Asks for confirmation, shows progress 50 while quitting, and on success notifies
        // listeners and closes; on failure it sets progress -1 and shows the error.
        btn_quit.setOnClickListener {
            AlertDialog.Builder(this)
                    .setMessage(R.string.all_plan_quit_confirm)
                    .setPositiveButton(R.string.confirm, { _, _ ->
                        btn_quit.setProgress(50)
                        btn_quit.setClickable(false)
                        LearnModule.quitTrainBook(getBookId())
                                .subscribe({
                                    btn_quit.setClickable(true)
                                    btn_quit.setProgress(100)
                                    EventBus.getDefault().post(JoinedStateChanged())
                                    finish()
                                }, {
                                    btn_quit.setClickable(true)
                                    btn_quit.setProgress(-1)
                                    T.showThrowableError(it)
                                })
                    })
                    .setNegativeButton(R.string.cancel, null)
                    .show()
        }
        // Disables the button and marks it busy before checking how many free books the user has
        // already joined; every branch that does not call joinPlan restores clickability and
        // progress 0 itself.
        btn_join.setOnClickListener {
            btn_join.setClickable(false)
            btn_join.setProgress(50)
            // The user info request runs first and its result is not used; flatMap then emits only
            // the last element of the joined-book list stream.
            UserModule.getUserInfo()
                    .flatMap { LearnModule.getJoinedTrainBookList().lastElement().toObservable() }
                    .subscribe({
                        if (it.isOk()) {
                            // Counts joined books whose effective price is zero or less, e.g.
                            // joined books priced 0, 5.0 * 0 and 3.0 * 1 give a count of 2.
                            var freeCourseCount = 0
                            for (book in it.data) {
                                if (book.price * book.priceOff <= 0) {
                                    freeCourseCount++
                                }
                            }
                            // Limits on free books: fewer than 8 if the app was shared, otherwise
                            // fewer than 4 with a bound email, otherwise at most 1. For example, 2
                            // free books with neither shared nor email-bound opens the tip dialog.
                            if (UserModule.isAppShared()) {
                                if (freeCourseCount < 8) {
                                    joinPlan()
                                } else {
                                    T.showWarning(getString(R.string.join_course_word_more_than_max))
                                    btn_join.setClickable(true)
                                    btn_join.setProgress(0)
                                }
                            } else if (UserModule.isBindEmail()) {
                                if (freeCourseCount < 4) {
                                    joinPlan()
                                } else {
                                    btn_join.setClickable(true)
                                    btn_join.setProgress(0)
                                    // The tip dialog shows the limit 4 in its text, hides the left
                                    // button and sends the right button to PayListActivity.
                                    val dialogView = View.inflate(this, R.layout.dialog_joined_tips, null)
                                    val dialog = AlertDialog.Builder(this).setView(dialogView).create()
                                    val text1 = dialogView.findViewById<TextView>(R.id.text_joined_tip)!!
                                    text1.setText(text1.getText().toString().replace("{0}", 4.toString()))
                                    dialogView.findViewById<View>(R.id.btn_left)!!.setVisibility(View.GONE)
                                    dialogView.findViewById<View>(R.id.btn_right)!!.setOnClickListener {
                                        dialog.dismiss()
                                        startActivity(Intent(this, PayListActivity::class.java))
                                    }
                                    dialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
                                    dialog.show()
                                    btn_join.setProgress(0)
                                }
                            } else {
                                // Here the tip text shows the limit 2; the left button opens
                                // settings through SettingsActivity.startSettings and the right
                                // button opens PayListActivity.
                                if (freeCourseCount > 1) {
                                    val dialogView = View.inflate(this, R.layout.dialog_joined_tips, null)
                                    val dialog = AlertDialog.Builder(this).setView(dialogView).create()
                                    val text1 = dialogView.findViewById<TextView>(R.id.text_joined_tip)!!
                                    text1.setText(text1.getText().toString().replace("{0}", 2.toString()))
                                    dialogView.findViewById<View>(R.id.btn_left)!!.setOnClickListener {
                                        dialog.dismiss()
                                        SettingsActivity.startSettings(this, true)
                                    }
                                    dialogView.findViewById<View>(R.id.btn_right)!!.setOnClickListener {
                                        dialog.dismiss()
                                        startActivity(Intent(this, PayListActivity::class.java))
                                    }
                                    dialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
                                    dialog.show()
                                    btn_join.setClickable(true)
                                    btn_join.setProgress(0)

                                } else {
                                    joinPlan()
                                }
                            }
                        } else {
                            btn_join.setClickable(true)
                            btn_join.setProgress(0)
                        }
                    }, {
                        it.printStackTrace()

                        btn_join.setClickable(true)
                        btn_join.setProgress(0)

                    })
        }
        // Starts a payment for the effective price; the button stays disabled until a callback
        // either resets it or leaves this screen.
        btn_buy.setOnClickListener {
            btn_buy.setClickable(false)
            btn_buy.setProgress(50)

            PayActivity.pay(this, "购买-" + getName(),
                    2, getPriceOff() * getPrice(),
                    getBookId(), object : PayActivity.PayCallback {
                // Payment success only shows a message; progress and navigation wait for
                // onSyncSuccess.
                override fun onPaySuccess() {
                    T.showSuccess(getText(R.string.pay_success))
                }

                override fun onPayFailed(e: String?) {
                    T.showWarning(getText(R.string.pay_failed).toString() + ":" + e)
                    btn_buy.setClickable(true)
                    btn_buy.setProgress(0)
                    btn_buy.setText(getString(R.string.buy_normal).replace("{0}", priceStr))
                }

                // After the purchase is synced the book counts as joined, so this opens learning
                // and notifies the other screens.
                override fun onSyncSuccess() {
                    btn_buy.setProgress(100)
                    startLearning()
                    EventBus.getDefault().post(JoinedStateChanged())
                }

                // Leaves the button at progress -1 and offers either feedback or restarting
                // MainActivity.
                override fun onSyncError(error: String?) {
                    btn_buy.setProgress(-1)
                    AlertDialog.Builder(this@PlanDetailActivity)
                            .setTitle(R.string.dialog_title_tip)
                            .setMessage(R.string.get_pay_failed)
                            .setPositiveButton(R.string.feedback, { _, _ ->
                                FeedbackHelper.showFeedback(this@PlanDetailActivity)
                            })
                            .setNegativeButton(R.string.reboot, { _, _ ->
                                val intent = Intent(this@PlanDetailActivity, MainActivity::class.java)
                                // NEW_TASK together with CLEAR_TASK clears the current task, so
                                // MainActivity starts as the only activity.
                                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
                                startActivity(intent)
                            })
                            .show();
                }

                // Cancelling restores the button to its idle state and the formatted price text,
                // as onPayFailed does.
                override fun onPayCancelled() {
                    btn_buy.setClickable(true)
                    btn_buy.setProgress(0)
                    btn_buy.setText(getString(R.string.buy_normal).replace("{0}", priceStr))
                }
            })
        }
        btn_start_learn.setOnClickListener {
            startLearning()
        }

        // Set LoadMore Listener
        recycler.addOnScrollListener(
                object : EndlessRecyclerViewScrollListener(recycler.getLayoutManager() as LinearLayoutManager) {
                    // totalItemsCount is used as the offset of the next page of 20, e.g. after 40
                    // loaded words the request asks for offset 40.
                    override fun onLoadMore(page: Int, totalItemsCount: Int) {
                        LearnModule.getTrainBookWordList(getBookId(), totalItemsCount, 20)
                                .filter { it.isOk }
                                .subscribe({
                                    clearLoading()
                                    val adapter = recycler.getAdapter() as WordListAdapter
                                    adapter.addItems(it.data.map { Item(0, it) })
                                    // Notifies only the appended range: with 40 items before and
                                    // 20 added, the range starts at 40 with length 20.
                                    adapter.notifyItemRangeInserted(totalItemsCount, adapter.getItemCount() - totalItemsCount)
                                }, {
                                    error()
                                    it.printStackTrace()
                                })
                    }})

        // The first page of 20 is requested after 500 ms on the main thread's Handler. Responses
        // that are not OK are dropped by the filter, so neither clearLoading nor error runs for
        // them.
        Handler().postDelayed( {
            LearnModule.getTrainBookWordList(getBookId(), 0, 20)
                    .filter { it.isOk }
                    .subscribe({
                        clearLoading()
                        val adapter = recycler.getAdapter() as WordListAdapter
                        adapter.replaceItems(it.data.map { Item(0, it) })
                        adapter.notifyDataSetChanged()
                        // Shows the empty state when the first page has no words.
                        if (adapter.getItemCount() == 0) noData(getString(R.string.loading_emtpy_no_word), getString(R.string.loading_emtpy_no_word_tip))
                    }, {
                        error()
                        it.printStackTrace()
                    })
        }, 500)
    }

    /**
     * Callers have already disabled the join button and set progress 50; both outcomes re-enable
     * it, and only a successful response opens learning and posts JoinedStateChanged.
     */
    fun joinPlan() {
        LearnModule.joinTrainBook(bookId)
                .subscribe({
                    btn_join.setClickable(true)
                    if (it.isOk) {
                        btn_join.setProgress(100)
                        startLearning()
                        EventBus.getDefault().post(JoinedStateChanged())
                    } else {
                        btn_join.setProgress(-1)
                        T.showError(it.msg)
                    }
                }, {
                    btn_join.setClickable(true)
                    btn_join.setProgress(-1)
                    T.showThrowableError(it)
                })
    }

    /**
     * Passes id, name, price and priceOff to LearningActivity, then finishes so Back does not
     * return to this detail page.
     */
    private fun startLearning() {
        val intent = Intent(this, LearningActivity::class.java)
        intent.putExtra(LearningActivity.getBookIdKey(), bookId)
        intent.putExtra(LearningActivity.getBookNameKey(), name)
        intent.putExtra(LearningActivity.getPriceKey(), price)
        intent.putExtra(LearningActivity.getPriceOffKey(), priceOff)
        startActivity(intent)
        finish()
    }

}
