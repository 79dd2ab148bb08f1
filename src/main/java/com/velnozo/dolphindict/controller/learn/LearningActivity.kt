/*
 * Runs a training session over one word book: it shows each word as a page in a pager, plays word
 * and sentence audio, and shows progress dialogs at set points. onCreate first makes sure a word
 * order is stored, asking for one in a dialog that cannot be dismissed if none is set. Only then
 * does doOnCreate read the book extras, fetch today's training counts and build the pager, so page
 * 0 maps to the learner's next word index. Each LearningFragment calls bindFragment and goNext,
 * which share currentWord, startPosition and the fragment reference. The sort order, the last tip
 * day and the sound-tip flag are stored in one Paper book.
 */
package com.velnozo.dolphindict.controller.learn

import android.graphics.Color
import android.media.MediaPlayer
import android.os.Bundle
import android.support.design.widget.Snackbar
import android.support.v4.app.Fragment
import android.support.v4.app.FragmentPagerAdapter
import android.support.v7.app.AlertDialog
import android.support.v7.widget.CardView
import android.support.v7.widget.PopupMenu
import android.view.View
import android.view.Window
import android.view.animation.BounceInterpolator
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView

import com.bilibili.socialize.share.core.BiliShareStatusCode
import com.bilibili.socialize.share.core.SocializeListeners
import com.bilibili.socialize.share.core.SocializeMedia
import com.velnozo.dolphindict.R
import com.velnozo.dolphindict.business.module.CommonModule
import com.velnozo.dolphindict.business.module.DictModule
import com.velnozo.dolphindict.business.module.LearnModule
import com.velnozo.dolphindict.business.objs.common.TrainTodayInfo
import com.velnozo.dolphindict.controller.BaseActivity
import com.velnozo.dolphindict.event.JoinedStateChanged
import com.velnozo.dolphindict.helper.ExoPlayerHelper
import com.velnozo.dolphindict.helper.ShareHelper
import com.velnozo.dolphindict.utils.DateUtils
import com.velnozo.dolphindict.utils.G
import com.velnozo.dolphindict.utils.PaperBookNameProvider
import com.velnozo.dolphindict.utils.ScreenUtils
import com.velnozo.dolphindict.utils.SoundUtils
import com.velnozo.dolphindict.utils.T
import com.velnozo.dolphindict.utils.asynchronous
import com.velnozo.dolphindict.utils.fromNetwork
import com.velnozo.dolphindict.view.SwipeLessViewPager
import com.like.LikeButton
import com.like.OnLikeListener
import com.umeng.analytics.MobclickAgent

import io.paperdb.Paper
import io.reactivex.functions.Action
import io.reactivex.functions.Consumer

import nl.dionsegijn.konfetti.KonfettiView
import nl.dionsegijn.konfetti.models.Shape
import nl.dionsegijn.konfetti.models.Size
import org.greenrobot.eventbus.EventBus

class LearningActivity : BaseActivity() {
    private var fragment: LearningFragment? = null
    /**
     * Paper storage shared by the sort order, the day of the last 20-word tip and the sound-tip
     * flag; saveLearnTime and readLearnTime open the same default book on their own.
     */
    private val book = Paper.book(PaperBookNameProvider.getDefaultBookName())
    /**
     * Lazy, so the player is only built on first use, which may be the release call in onDestroy.
     */
    private val exoWordPlayer: ExoPlayerHelper by lazy {
        ExoPlayerHelper(this)
    }
    private val exoSentencePlayer: ExoPlayerHelper by lazy {
        ExoPlayerHelper(this)
    }
    /**
     * Stays empty until onCreate reads the stored order; saveSortOrder keeps it and the stored
     * value equal.
     */
    private var sortOrder: String = ""

    private var mediaPlayer: MediaPlayer? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_learning)
        // The read defaults to an empty string, so a first launch lands in the blank branch below.
        sortOrder = book.read<String>(BOOK_KEY_LEARN_ORDER_BY, "")
        if (sortOrder.isBlank()) {
            // doOnCreate is not called here; it runs only after the user picks an order in the
            // dialog, because with needLearn the dialog cannot be cancelled.
            showOrderDialog(true)
        } else {
            doOnCreate()
        }
    }

    /**
     * With needLearn the dialog cannot be cancelled, shows the first-launch title and starts the
     * session after a pick; without it, it can be cancelled, hides the extra tips text and only
     * changes the order.
     */
    private fun showOrderDialog(needLearn:Boolean = false) {
        val dialogContentView = View.inflate(this, R.layout.dialog_learn_word_order, null)
        val dialog = AlertDialog.Builder(this)
                .setView(dialogContentView)
                .setCancelable(!needLearn)
                .show()
        if (needLearn) {
            dialogContentView.findViewById<TextView>(R.id.text_order_title)!!.setText(getText(R.string.dialog_learn_order_title_from_create))
        } else {
            dialogContentView.findViewById<TextView>(R.id.text_more_tips)!!.visibility = View.GONE
        }

        // Every option follows the same steps: store a fixed order string, start the session if
        // this is the first-launch dialog, then dismiss.
        dialogContentView.findViewById<TextView>(R.id.text_order_default)!!.setOnClickListener {
          saveSortOrder("id")
            if (needLearn) doOnCreate()
            dialog.dismiss()
        }
        dialogContentView.findViewById<TextView>(R.id.text_order_frequency)!!.setOnClickListener {
            saveSortOrder("frequency")
            if (needLearn) doOnCreate()
            dialog.dismiss()
        }
        dialogContentView.findViewById<TextView>(R.id.text_order_frequency_desc)!!.setOnClickListener {
            saveSortOrder("frequency desc")
            if (needLearn) doOnCreate()
            dialog.dismiss()
        }
        dialogContentView.findViewById<TextView>(R.id.text_order_a_z)!!.setOnClickListener {
            saveSortOrder("word")
            if (needLearn) doOnCreate()
            dialog.dismiss()
        }
        dialogContentView.findViewById<TextView>(R.id.text_order_a_z_desc)!!.setOnClickListener {
            saveSortOrder("word desc")
            if (needLearn) doOnCreate()
            dialog.dismiss()
        }
        dialogContentView.findViewById<TextView>(R.id.text_order_random)!!.setOnClickListener {
            saveSortOrder("rand()")
            if (needLearn) doOnCreate()
            dialog.dismiss()
        }
    }

    /**
     * Persists first, then updates the field and pushes the order to the bound fragment; before
     * bindFragment has run, fragment is null and the order is only saved.
     */
    private fun saveSortOrder(order: String) {
        book.write(BOOK_KEY_LEARN_ORDER_BY, order)
        sortOrder = order
        fragment?.setOrderBy(sortOrder)
    }

    private fun doOnCreate() {
        // Missing extras fall back to bookId -1, price 0 and discount factor 1.
        val bookId = intent.getIntExtra(getBookIdKey(), -1)
        val bookName = intent.getStringExtra(getBookNameKey())
        val price = intent.getFloatExtra(getPriceKey(), 0f)
        val off = intent.getFloatExtra(getPriceOffKey(), 1f)
        findViewById<TextView>(R.id.text_title)!!.text = bookName
        // Stamps the open time under a key built from bookId, which readLearnTime returns later.
        saveLearnTime(bookId)

        findViewById<ImageView>(R.id.image_back)!!.setOnClickListener {
            onBackPressed()
        }

        findViewById<ImageView>(R.id.image_action_more)!!.setOnClickListener {
            val popMenu = PopupMenu(this, it)
            // The effective price is price times off; for example 12 times 0.8 gives 9.6, so the
            // menu without a quit entry is used, while a price of 0 gives the full menu.
            if (price*off > 0) {
                popMenu.inflate(R.menu.menu_learning_no_quit)
            } else {
                popMenu.inflate(R.menu.menu_learning)
            }
        // Each menu id opens its own flow; the listener returns true for every item.
        popMenu.setOnMenuItemClickListener {
            if (it.itemId == R.id.action_quit) {
                AlertDialog.Builder(this)
                        .setMessage(R.string.dialog_confirm_quit_train)
                                .setPositiveButton(R.string.confirm, { _, _ ->
                                    hideLoading()
                                    // After a quit succeeds, a JoinedStateChanged event is posted
                                    // so other screens can refresh, and then the activity closes;
                                    // on error the throwable is passed to T and the activity stays
                                    // open.
                                    LearnModule.quitTrainBook(bookId)
                                            .asynchronous(Consumer {
                                                EventBus.getDefault().post(JoinedStateChanged())
                                                finish()
                                               clearLoading()
                                            }, {
                                                T.showThrowableError(it)
                                               clearLoading()
                                            })
                                }).setNegativeButton(R.string.cancel, null)
                                .show()
            } else if (it.itemId == R.id.action_feedback) {
                val dialogContentView = View.inflate(this, R.layout.dialog_feedback, null)
                val alertDialog = AlertDialog.Builder(this)
                        .setView(dialogContentView)
                        .setPositiveButton(R.string.confirm, { _, _ ->
                            val email = dialogContentView.findViewById<EditText>(R.id.edit_email)!!.text.toString()
                            val content = dialogContentView.findViewById<EditText>(R.id.edit_content)!!.text.toString()
                            // Blank content is refused with a warning; the email field may be
                            // empty.
                            if (content.isBlank()){
                                T.showWarning(getText(R.string.feedback_empty))
                            } else {
                                // The message bundles the book id, the word currently shown and
                                // the user's text into one map that G turns into JSON.
                                val msg = G.toJson(mapOf("bookId" to bookId, "word" to currentWord, "content" to content))
                                CommonModule.sendFeedback(this, email, msg)
                                        .asynchronous(Consumer {
                                            // The call returns a success flag, so both a false
                                            // result and an error end in the failure warning.
                                            if (it) T.showSuccess(getText(R.string.feedback_success))
                                            else T.showWarning(getText(R.string.feedback_failed))
                                        },{
                                            T.showWarning(getText(R.string.feedback_failed))
                                        })
                            }
                        }).create()
                // The window feature has to be requested before the dialog is shown, which is why
                // the builder uses create() and show() is called separately.
                alertDialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
                alertDialog.show()
            } else if (it.itemId == R.id.action_share) {
                // captureCard can return null, in which case the share item does nothing; the
                // share dialog is given empty title and text and only the card image.
                val image = fragment?.captureCard()
                if (image != null) {
                    ShareHelper.showShareDialog(this, "", "",
                            image, object : SocializeListeners.ShareListenerAdapter() {
                        override fun onComplete(media: SocializeMedia?, code: Int, error: Throwable?) {
                            if (code == BiliShareStatusCode.ST_CODE_SUCCESSED) T.showSuccess(getText(R.string.share_success))
                        }
                    })
                }

            } else if (it.itemId == R.id.action_word_order) {
                // Called without needLearn, so this changes the order mid-session through
                // saveSortOrder and does not rebuild the pager.
                showOrderDialog()
            }
            true
        }
        popMenu.show()
        }
        // The loading state stays on until the today-info request completes.
        showLoading()

        // Filled by the success callback and checked in the completion callback; a response that
        // is not ok leaves it null.
        var todayInfo: TrainTodayInfo? = null

        LearnModule.getTodayTrainInfo().asynchronous(Consumer {
            if (it.isOk()) {
                todayInfo = it.data
            }
        }, Consumer     {
            error()
        }, Action {
            // No usable today-info means error() instead of a pager.
            todayInfo?.let {
                clearLoading()
                // The pager starts after every word already trained today; for example 12 new plus
                // 3 old words gives 15, so page 0 shows word index 15.
                val startPosition = it.learnedNewWord + it.learnedOldWord
                setupPager(id =bookId, startPosition = startPosition)
            } ?: error()
        })
    }

    /**
     * Shows the overlay dialog that goNext asks for when the 20-word mark is passed on a new day,
     * using fresh counts requested with fromNetwork().
     */
    private fun tip20() {
        LearnModule.getTodayTrainInfo()
                .fromNetwork()
                .asynchronous(Consumer {
                    if (it.isOk()) {
                        val trainedCount = it.data.learnedOldWord + it.data.learnedNewWord
                        // Correct words divided by trained words, as a whole percentage; for
                        // example 18 of 20 gives 90, and 0 trained words gives 0 instead of a
                        // division by zero.
                        val correctPercent = ((if (trainedCount == 0) 0f else it.data.correctWord.toFloat() / trainedCount) * 100).toInt()
                        val text = resources.getString(R.string.congratulation_20_content)
                                .replace("{num}", trainedCount.toString())
                                .replace("{percent}", correctPercent.toString())
                        // The thresholds are strict: 90 is not above 90, so 18 of 20 falls into
                        // the above-80 title.
                        val title = if (correctPercent > 98) {
                            resources.getString(R.string.congratulation_20_title_perfect)
                        } else if (correctPercent > 90) {
                            resources.getString(R.string.congratulation_20_title_excellent)
                        } else if (correctPercent > 80) {
                            resources.getString(R.string.congratulation_20_title_grate)
                        } else if (correctPercent > 60) {
                            resources.getString(R.string.congratulation_20_title_oh)
                        } else {
                            resources.getString(R.string.congratulation_20_title_enn)
                        }
                        // The dialog is an overlay inside this activity's layout, not a window, so
                        // onBackPressed and both buttons control it through its visibility.
                        val dialogLayout = findViewById<FrameLayout>(R.id.layout_dialog)!!
                        dialogLayout.findViewById<ImageView>(R.id.image_top)!!.setImageResource(R.drawable.like)
                        dialogLayout.findViewById<TextView>(R.id.text_title)!!.setText(title)
                        dialogLayout.findViewById<TextView>(R.id.text_content)!!.setText(text)
                        // Continue hides the overlay and the confetti view, then moves the pager
                        // on by one page, which is the step goNext skipped when it opened the tip.
                        dialogLayout.findViewById<TextView>(R.id.text_continue)!!.setOnClickListener {
                            dialogLayout.visibility = View.GONE
                            findViewById<KonfettiView>(R.id.boom_view)!!.visibility = View.GONE
                            findViewById<SwipeLessViewPager>(R.id.viewPager)!!.currentItem = findViewById<SwipeLessViewPager>(R.id.viewPager)!!.currentItem + 1
                        }
                        // The 20-word tip hides its stop button, so the learner can only continue
                        // or press back.
                        dialogLayout.findViewById<TextView>(R.id.text_stop)!!.visibility = View.GONE
                        dialogLayout.findViewById<TextView>(R.id.text_stop)!!.setOnClickListener {
                            finish()
                        }
                        dialogLayout.visibility = View.VISIBLE

                        ScreenUtils.hideSystemBars(this)
                        // The overlay fades in over 300 ms, and the card waits those 300 ms before
                        // it scales up from zero with a 500 ms bounce.
                        dialogLayout.alpha = 0f
                        dialogLayout.animate()
                                .alpha(1f)
                                .setDuration(300)
                                .start()
                        findViewById<CardView>(R.id.layout_dialog_card)!!.alpha = 0f
                        findViewById<CardView>(R.id.layout_dialog_card)!!.scaleX = 0f
                        findViewById<CardView>(R.id.layout_dialog_card)!!.scaleY = 0f
                        findViewById<CardView>(R.id.layout_dialog_card)!!.animate()
                                .apply {
                                    startDelay = 300
                                    alpha(1f)
                                    scaleX(1f)
                                    scaleY(1f)
                                    interpolator = BounceInterpolator()
                                    duration = 500
                                }
                                .start()
                    }
                }, Consumer {
                    // If the request fails or the response is not ok, no dialog is shown; because
                    // goNext did not move the pager, the learner stays on the same page.
                    it.printStackTrace()
                })

    }

    /**
     * Shows the same overlay as tip20 for every hundredth word, adding a visible stop button and a
     * confetti burst.
     */
    private fun tip100() {
        LearnModule.getTodayTrainInfo()
                .fromNetwork()
                .asynchronous(Consumer {
                    if (it.isOk()) {
                        val trainedCount = it.data.learnedOldWord + it.data.learnedNewWord
                        val correctPercent = ((if (trainedCount == 0) 0f else it.data.correctWord.toFloat() / trainedCount) * 100).toInt()
                        val text = resources.getString(R.string.congratulation_100_content)
                                .replace("{num}", trainedCount.toString())
                                .replace("{percent}", correctPercent.toString())
                        // Uses the same thresholds and the same title strings as tip20; only the
                        // body text and the top image differ.
                        val title = if (correctPercent > 98) {
                            resources.getString(R.string.congratulation_20_title_perfect)
                        } else if (correctPercent > 90) {
                            resources.getString(R.string.congratulation_20_title_excellent)
                        } else if (correctPercent > 80) {
                            resources.getString(R.string.congratulation_20_title_grate)
                        } else if (correctPercent > 60) {
                            resources.getString(R.string.congratulation_20_title_oh)
                        } else {
                            resources.getString(R.string.congratulation_20_title_enn)
                        }
                        val dialogLayout = findViewById<FrameLayout>(R.id.layout_dialog)!!
                        dialogLayout.findViewById<ImageView>(R.id.image_top)!!.setImageResource(R.drawable.confetti)
                        dialogLayout.findViewById<TextView>(R.id.text_title)!!.setText(title)
                        dialogLayout.findViewById<TextView>(R.id.text_content)!!.setText(text)
                        dialogLayout.findViewById<TextView>(R.id.text_continue)!!.setOnClickListener {
                            dialogLayout.visibility = View.GONE
                            findViewById<KonfettiView>(R.id.boom_view)!!.visibility = View.GONE
                            findViewById<SwipeLessViewPager>(R.id.viewPager)!!.currentItem = findViewById<SwipeLessViewPager>(R.id.viewPager)!!.currentItem + 1
                        }
                        // Here stop is shown and finishes the activity, while continue behaves as
                        // in tip20.
                        dialogLayout.findViewById<TextView>(R.id.text_stop)!!.visibility = View.VISIBLE
                        dialogLayout.findViewById<TextView>(R.id.text_stop)!!.setOnClickListener {
                            finish()
                        }
                        dialogLayout.visibility = View.VISIBLE
                        findViewById<KonfettiView>(R.id.boom_view)!!.visibility = View.VISIBLE
                        // Confetti falls from a strip 50 px above the screen that reaches 50 px
                        // past each side, at 300 particles per second for 5 seconds; each particle
                        // lives 2 seconds and fades out.
                        findViewById<KonfettiView>(R.id.boom_view)!!.build()
                                .addColors(*intArrayOf(Color.YELLOW, Color.GREEN, Color.MAGENTA, resources.getColor(R.color.colorAccent)))
                                .setDirection(0.0, 359.0)
                                .setSpeed(1f, 5f)
                                .setFadeOutEnabled(true)
                                .setTimeToLive(2000L)
                                .addShapes(Shape.RECT, Shape.CIRCLE)
                                .addSizes(Size(12))
                                .setPosition(-50f, ScreenUtils.getScreenWidth(this) + 50f, -50f, -50f)
                                .streamFor(300, 5000L)

                        ScreenUtils.hideSystemBars(this)
                        dialogLayout.alpha = 0f
                        dialogLayout.animate()
                                .alpha(1f)
                                .setDuration(300)
                                .start()
                        findViewById<CardView>(R.id.layout_dialog_card)!!.alpha = 0f
                        findViewById<CardView>(R.id.layout_dialog_card)!!.scaleX = 0f
                        findViewById<CardView>(R.id.layout_dialog_card)!!.scaleY = 0f
                        findViewById<CardView>(R.id.layout_dialog_card)!!.animate()
                                .apply {
                                    startDelay = 300
                                    alpha(1f)
                                    scaleX(1f)
                                    scaleY(1f)
                                    interpolator = BounceInterpolator()
                                    duration = 500
                                }
                                .start()
                    }
                }, Consumer {
                    it.printStackTrace()
                })

    }

    /**
     * Stores startPosition first, because goNext adds it to the pager index to get the absolute
     * word number.
     */
    fun setupPager(id: Int, startPosition: Int) {
        this.startPosition = startPosition
        // Pages are created on demand; pager position p becomes word index startPosition plus p
        // for book id.
        findViewById<SwipeLessViewPager>(R.id.viewPager)!!.adapter = object : FragmentPagerAdapter(supportFragmentManager) {
            override fun getItem(position: Int): Fragment {
                return LearningFragment.newInstance(startPosition + position, id)
            }

            override fun getCount(): Int {
                // A fixed page count, so the pager never reaches an end in normal use.
                return 9999
            }
        }
    }

    /**
     * Has a side effect: the first call on a new day writes today's date and returns true, and
     * every later call that day returns false.
     */
    private fun isNewDay(): Boolean {
        val lastTipDay = book.read(getTips20Key(), "")
        val currentDay = DateUtils.getToday()
        if (currentDay != lastTipDay) {
            book.write(getTips20Key(), currentDay)
            return true
        }
        return false
    }

    /**
     * Latest non-null word sent by bindFragment; the feedback message and the like listener read
     * it when they run, not when they were set up.
     */
    private var currentWord: String? = null
    /**
     * Always stores the fragment, even when the layout has no collection button and the method
     * returns early.
     */
    fun bindFragment(fragment: LearningFragment, word: String?) {
        this.fragment = fragment
        if (findViewById<LikeButton>(R.id.sb_collection) == null)
            return
        // A null word leaves the previous currentWord and the existing listener in place.
        if (word != null) {
            currentWord = word
            // The button's liked state mirrors whether the word is already in the word book.
            findViewById<LikeButton>(R.id.sb_collection)!!.setLiked(DictModule.getWords().containsWord(word))
            // The listener is replaced on every bind, and it saves or deletes whatever currentWord
            // holds at the time of the click.
            findViewById<LikeButton>(R.id.sb_collection)!!.setOnLikeListener(object : OnLikeListener {
                override fun liked(likeButton: LikeButton?) {
                    MobclickAgent.onEvent(this@LearningActivity, "learn_collection")
                    currentWord?.let {
                        DictModule.getWords().saveWord(it)
                        T.showSuccess(resources.getString(R.string.word_added_to_word_book))
                    }
                }

                override fun unLiked(likeButton: LikeButton?) {
                    currentWord?.let {
                        DictModule.getWords().deleteWord(it)
                        T.showSuccess(resources.getString(R.string.word_removed_to_word_book))
                    }
                }

            })
        }

    }

    /**
     * Absolute index of pager page 0, set in setupPager from today's trained count.
     */
    private var startPosition = 0
    /**
     * Moves to the next word unless a milestone tip is due; in that case the tip's continue button
     * does the move.
     */
    fun goNext() {
        // One-based count of words reached, including those trained before this session; for
        // example startPosition 15 with current item 4 gives 20.
        val position = findViewById<SwipeLessViewPager>(R.id.viewPager)!!.currentItem + startPosition + 1
        // isNewDay runs only once the count reaches 20, so the day is marked only on the first
        // crossing of 20 each day.
        if (position >= 20 && isNewDay()) {
            tip20()
        } else if (position > 20 && position % 100 == 0) {
            tip100()
        } else {
            findViewById<SwipeLessViewPager>(R.id.viewPager)!!.currentItem = findViewById<SwipeLessViewPager>(R.id.viewPager)!!.currentItem + 1
        }
    }

    /**
     * Word sounds use exoWordPlayer and sentence sounds use exoSentencePlayer; the two stay
     * separate, so each kind has its own player.
     */
    fun playWordSound(url: String) {
        exoWordPlayer.prepare(url)
    }

    fun playSentenceSound(url: String) {
        exoSentencePlayer.prepare(url)
    }

    fun playWordWithCallbacks(url: String?, onPrepare: (() -> Unit)? = null, onStop: (() -> Unit)? = null) {
        // A null URL is passed to replay as an empty string; the callbacks are passed through
        // unchanged.
        exoWordPlayer.replay(url ?: "", onPrepare, onStop)
    }

    fun playSentenceWithCallbacks(url: String?, onPrepare: (() -> Unit)? = null, onStop: (() -> Unit)? = null) {
        exoSentencePlayer.replay(url ?: "", onPrepare, onStop)
    }

    /**
     * Warns only when the volume check fails and the user has not dismissed the tip before.
     */
    fun checkSoundVolume() {
        if (!SoundUtils.isVolumeOk(this)) {
            val tips = book.read<Boolean>(BOOK_KEY_SHOW_SOUND_TIPS, true)
            if (tips) {
                Snackbar.make(findViewById<FrameLayout>(R.id.root)!!, R.string.sound_to_low_tips, Snackbar.LENGTH_LONG)
                        .setAction(R.string.i_know_that, {
                            // The action turns the tip off for good, because the flag is never set
                            // back to true here.
                            book.write(BOOK_KEY_SHOW_SOUND_TIPS, false)
                        }).show()
            }
        }
    }

    override fun onBackPressed() {
        // While the tip overlay is visible, back only hides it and does not move the pager, so the
        // learner stays on the current word.
        if (findViewById<FrameLayout>(R.id.layout_dialog)!!.visibility == View.VISIBLE) {
            findViewById<FrameLayout>(R.id.layout_dialog)!!.visibility = View.GONE
        } else {
            super.onBackPressed()
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        // Each release is wrapped on its own, so an error in one player does not stop the others
        // from being released.
        try {
            exoWordPlayer.release()
        } catch (e: Exception) {
            e.printStackTrace()
        }
        try {
            exoSentencePlayer.release()
        } catch (e: Exception) {
            e.printStackTrace()
        }
        try {
            mediaPlayer?.release()
        } catch (e: Exception) {
            e.printStackTrace()
        }

    }

    /**
     * Shared intent extra keys and Paper storage helpers; callers build the intent with these keys
     * so doOnCreate can read the book id, name, price and discount.
     */
    companion object {
        fun getBookNameKey() = bookNameKey

        fun getBookIdKey() = bookIdKey

        fun getPriceKey() = priceKey

        fun getPriceOffKey() = priceOffKey

        fun getTips20Key() = tips20Key

        val BOOK_KEY_LEARN_ORDER_BY = "learn_order_by"
        val BOOK_KEY_SHOW_SOUND_TIPS = "show_sound_tips"

        private const val bookNameKey = "bookName"
        private const val bookIdKey = "bookId"
        private const val priceKey = "price"
        private const val priceOffKey = "price_off"
        private const val tips20Key = "20tips"
        private const val tips100Key = "100tips"
        /**
         * Stores the current time in milliseconds under a per-book key; for example book 7 writes
         * learn_time_7.
         */
        private fun saveLearnTime(bookId :Int){
            val book = Paper.book(PaperBookNameProvider.getDefaultBookName())
            book.write("learn_time_$bookId",System.currentTimeMillis())
        }

        /**
         * Returns 0 for a book that has never been opened here.
         */
        fun readLearnTime(id: Int):Long{
            val book = Paper.book(PaperBookNameProvider.getDefaultBookName())
            return book.read("learn_time_$id",0L)
        }
    }
}
