/*
 * Runs one fill-in-the-blank learning card inside LearningActivity: initData fetches the next word
 * for the book, and showWord splits the word's first example sentence into TextViews with an
 * EditText in place of the target word. The submit and skip handlers send the result through
 * LearnModule.submitAnswer. On success, finishWithSuccess plays the sentence audio and asks the
 * activity to advance. Audio lookup and bindFragment start only once both the example has loaded
 * and the page is visible, since either can happen first. State such as answerInput and
 * lowercaseAnswer is set once per loaded word and never reset.
 */
package com.velnozo.dolphindict.controller.learn

import android.graphics.Bitmap
import android.os.Bundle
import android.os.Handler
import android.text.Editable
import android.text.TextWatcher
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.EditorInfo
import android.widget.EditText
import android.widget.TextView
import com.dd.processbutton.iml.ActionProcessButton
import com.velnozo.dolphindict.R
import com.velnozo.dolphindict.business.module.CommonModule
import com.velnozo.dolphindict.business.module.DictModule
import com.velnozo.dolphindict.business.module.LearnModule
import com.velnozo.dolphindict.business.objs.net.NetLearnWord
import com.velnozo.dolphindict.business.objs.net.NetTrainWordExample
import com.velnozo.dolphindict.controller.BaseFragment
import com.velnozo.dolphindict.controller.dict.WordBDetailActivity
import com.velnozo.dolphindict.helper.ShowcaseHelper
import com.velnozo.dolphindict.utils.G
import com.velnozo.dolphindict.utils.PaperBookNameProvider
import com.velnozo.dolphindict.utils.ScreenUtils
import com.velnozo.dolphindict.utils.T
import com.umeng.analytics.MobclickAgent
import io.paperdb.Paper
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.rxkotlin.subscribeBy
import io.reactivex.schedulers.Schedulers
import java.util.regex.Pattern
import kotlinx.android.synthetic.main.fragment_learning_new.*
import uk.co.deanwild.materialshowcaseview.MaterialShowcaseSequence
import uk.co.deanwild.materialshowcaseview.ShowcaseConfig

class LearningFragment : BaseFragment() {
    /**
     * Zero-based index of this card, shown as a one-based prefix, so position 0 renders "1. "
     * before the sentence.
     */
    private var position: Int = 0
    private var currentExample: NetTrainWordExample? = null
    /**
     * Created only for the first occurrence of the target word in showWord, and stays null if the
     * sentence never contains it.
     */
    private var answerInput: EditText? = null
    private var wordAudio: String? = null
    private var sentenceAudio: String? = null
    private var learnWord: NetLearnWord? = null
    /**
     * Caches the first submitted attempt in lower case, so later retries do not change what is
     * reported as the user's answer.
     */
    private var lowercaseAnswer: String? = null
    /**
     * Matches a run of letters, apostrophes or hyphens between word boundaries, so "don't" and
     * "well-known" each stay one token.
     */
    private val wordPattern = "\\b[a-zA-Z'-]+\\b"
    private var exampleLoaded = false
    private var userVisible = false
    /**
     * Holds the result of G.toJson on the loaded word, or the error message when loading fails.
     */
    private var askJson = ""
    /**
     * Stays -1 until onCreate reads the "bookId" argument.
     */
    private var bookId = -1
    /**
     * Read from the default Paper book when the fragment is constructed; setOrderBy can replace
     * it, and initData passes the current value on each load.
     */
    private var orderBy = Paper.book(PaperBookNameProvider.getDefaultBookName()).read<String>(LearningActivity.BOOK_KEY_LEARN_ORDER_BY)

    fun setOrderBy(orderBy: String?){
        this.orderBy = orderBy
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Both keys are written by newInstance; a fragment created another way would fail here on
        // the non-null assertion.
        bookId = arguments!!.getInt("bookId")
        position = arguments!!.getInt("position")
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_learning_new, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // ENDLESS mode shows an ongoing animation while progress is between 0 and 100; the
        // handlers below use 50 for busy, 100 for done and -1 for a wrong answer.
        btn_submit.setMode(ActionProcessButton.Mode.ENDLESS)

        loading?.setNoInternetLayout(R.layout.layout_no_internet_small)
        loading?.setNoDataLayout(R.layout.layout_no_data_small)

        initData()
        // Retrying from the error layout runs the whole load again from showLoading.
        setErrorClick {
            initData()
        }
        btn_submit.setOnClickListener {
            findLearningActivity()?.checkSoundVolume()

            if (answerInput == null) {
                T.showNormal("No answer")
                return@setOnClickListener
            }
            if (learnWord == null) {
                T.showNormal("Ask is null")
                return@setOnClickListener
            }
            MobclickAgent.onEvent(context, "learn_submit")
            text_dict.visibility = View.VISIBLE
            // Must run before the comparison below, because it fixes lowercaseAnswer on the first
            // attempt. For example, typing "rn" first gives 0; a later correct "ran" still submits
            // 0 with the answer "rn".
            val checkAnswerResult = if (checkCurrentAnswer()) 1 else 0
            if (matchesAnswer(answerInput!!.text.toString())) {
                setInputEnabled(false)

                // setText fires the TextWatcher, which resets progress to 0, so the progress value
                // must be set after it.
                answerInput?.setText(currentExample?.wordInExample)
                btn_submit.progress = 50
                // lowercaseAnswer is non-null here because checkCurrentAnswer has just filled it.
                LearnModule.submitAnswer(learnWord!!.word, learnWord!!.bookId, learnWord!!.recordId, checkAnswerResult, lowercaseAnswer!!)
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribeOn(Schedulers.io())
                        .subscribeBy(onNext = {
                            if (it.isOk) {
                                finishWithSuccess()
                            } else {
                                setInputEnabled(true)
                                btn_submit?.progress = 0
                                T.showNormal(it.msg)
                            }
                        }, onError = {
                            setInputEnabled(true)
                            btn_submit?.progress = 0
                            T.showThrowableError(it)
                            it.printStackTrace()
                        })
            } else {
                // Clearing the text resets progress to 0 through the watcher, and the -1 set two
                // lines later then shows the wrong-answer state; reversing the order would hide
                // it.
                answerInput?.setText("")
                answerInput?.setHintTextColor(resources.getColor(R.color.color_text_light))
                btn_submit.progress = -1
                findLearningActivity()?.playWordWithCallbacks(wordAudio)
                setInputEnabled(true)
                ScreenUtils.showKeyboard(answerInput!!)
                // After a wrong attempt the skip label switches to a second string resource.
                text_skip.text = getString(R.string.skip_to_next_2)
            }
        }
        text_skip.setOnClickListener {
            text_dict.visibility = View.VISIBLE
            setInputEnabled(false)
            answerInput?.setText(currentExample?.wordInExample)
            btn_submit.progress = 50
            // A skip always reports result 1 with the word itself as the answer, plus an extra
            // trailing argument of 1 that the submit path does not pass.
            LearnModule.submitAnswer(learnWord!!.word, learnWord!!.bookId, learnWord!!.recordId, 1, learnWord!!.word, 1)
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribeOn(Schedulers.io())
                    .subscribeBy(onNext = {
                        if (it.isOk) {
                            finishWithSuccess()
                        } else {
                            setInputEnabled(true)
                            btn_submit?.progress = 0
                            T.showNormal(it.msg)
                        }
                    }, onError = {
                        setInputEnabled(true)
                        btn_submit?.progress = 0
                        T.showThrowableError(it)
                        it.printStackTrace()
                    })
        }
        text_error_next.setOnClickListener {
            findLearningActivity()?.goNext()
        }
        text_error_feedback.setOnClickListener {
            // Sends bookId, the current word and a fixed content string through G.toJson.
            val content = G.toJson(mapOf("bookId" to bookId, "word" to learnWord?.word, "content" to "显示出错"))
            CommonModule.sendFeedback(context!!, content = content)
                    .subscribe({ findLearningActivity()?.goNext() }, { findLearningActivity()?.goNext() })
        }
        text_dict.setOnClickListener {
            // Asserts learnWord is loaded, so tapping before initData succeeds would throw.
            WordBDetailActivity.startSearch(context!!, learnWord!!.word)
        }
    }

    private fun findLearningActivity(): LearningActivity? {
        return activity as? LearningActivity
    }

    /**
     * The submit button only loses clickability, not its enabled state; initData controls
     * isEnabled separately while loading.
     */
    private fun setInputEnabled(enabled: Boolean) {
        btn_submit?.isClickable = enabled
        answerInput?.isEnabled = enabled
        text_skip?.isEnabled = enabled
    }

    private fun finishWithSuccess() {
        btn_submit?.progress = 100
        // Both callbacks advance to the next card, so a sound failure only adds a warning and
        // never blocks progress.
        findLearningActivity()?.playSentenceWithCallbacks(sentenceAudio, {
            findLearningActivity()?.goNext()
        }, {
            T.showWarning(getText(R.string.sound_error))
            findLearningActivity()?.goNext()
        })
    }

    /**
     * Only the first call stores the input; every later call compares that stored first attempt,
     * not the current text.
     */
    private fun checkCurrentAnswer(): Boolean {
        if (lowercaseAnswer == null)
            lowercaseAnswer = answerInput!!.text.toString().toLowerCase()
        return matchesAnswer(lowercaseAnswer!!)
    }

    /**
     * Case-insensitive comparison with either the inflected form from the sentence or the base
     * word. With wordInExample "ran" and word "run", both "RAN" and "run" count as correct.
     */
    private fun matchesAnswer(str: String): Boolean {
        if (str.toLowerCase() == currentExample!!.wordInExample.toLowerCase()
                || str.toLowerCase() == currentExample!!.word.toLowerCase()) {
            return true
        }
        return false
    }

    override fun showLoading() {
        layout_loading?.visibility = View.VISIBLE
        layout_error?.visibility = View.GONE
        layout_content?.visibility = View.GONE
    }

    /**
     * title and desc are ignored; only the three layouts are toggled.
     */
    override fun error(title: String?, desc: String?) {
        layout_loading?.visibility = View.GONE
        layout_error?.visibility = View.VISIBLE
        layout_content?.visibility = View.GONE
    }

    override fun clearLoading() {
        layout_loading?.visibility = View.GONE
        layout_error?.visibility = View.GONE
        layout_content?.visibility = View.VISIBLE
    }

    private fun initData() {
        showLoading()
        btn_submit?.isEnabled = false
        // The network call is subscribed on the io scheduler and its results are delivered on the
        // main thread so the views can be touched.
        LearnModule.getNextWord(bookId, orderBy)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribeOn(Schedulers.io())
                .subscribeBy(onNext = {
                    if (it != null) {
                        // The synthetic view reference is null once the view is gone, so a late
                        // result is dropped instead of updating missing views.
                        if (btn_submit == null) {
                            return@subscribeBy
                        }
                        btn_submit.isEnabled = true
                        text_skip.visibility = View.VISIBLE
                        learnWord = it
                        askJson = G.toJson(learnWord)
                        clearLoading()
                        showWord(it)
                    } else {
                        // A null item means the book has no word to learn and shows the empty
                        // layout with its tip strings.
                        showNoData(getString(R.string.loading_emtpy_no_word), getString(R.string.loading_emtpy_no_word_tip))
                    }
                }, onError = {
                    it.printStackTrace()
                    showNoData(null, null)
                    if (it.message != null) askJson = it.message!!
                    T.showThrowableError(it)
                })
    }

    private fun initSentenceAudio(sentence: String?) {
        sentence ?: return
        // onErrorReturnItem turns a failed lookup into "", which the empty check then ignores, so
        // the error callback below only covers errors outside that stream.
        DictModule.getWords().getSentenceAudio(sentence)
                .onErrorReturnItem("")
                .subscribe({
                    if (!it.isNullOrEmpty()) {
                        sentenceAudio = it
                        findLearningActivity()?.playSentenceSound(it)
                    }
                }, {
                    it.printStackTrace()
                })

        // The flag is written before the guide is shown, so the guide appears at most once per
        // default Paper book even if it fails or is dismissed early.
        if (!Paper.book(PaperBookNameProvider.getDefaultBookName()).read("learn_guide_showed", false)) {
            Paper.book(PaperBookNameProvider.getDefaultBookName()).write("learn_guide_showed", true)
            // The 2000 ms delay gives the card time to lay out. The try block catches failures
            // such as a null answerInput or a detached view when the runnable fires.
            Handler().postDelayed({
                try {
                    val config = ShowcaseConfig()
                    config.setDelay(500L)
                    config.setMaskColor(resources.getColor(R.color.color_show_case_view))
                    config.setContentTextColor(resources.getColor(R.color.colorAccent))
                    val sequence = MaterialShowcaseSequence(activity, "learn_guide")
                    // Each guide step moves focus back to the answer box.
                    sequence.setOnItemShownListener(MaterialShowcaseSequence.OnSequenceItemShownListener { itemView, position ->
                        if (answerInput != null) {
                            ScreenUtils.focusInput(answerInput!!)
                        }
                    })
                    sequence.setConfig(config)
                    sequence.addSequenceItem(ShowcaseHelper.buildShowcase(activity!!, answerInput!!, R.string.showcase_learn_inbox, "learn_show_1"))
                    sequence.addSequenceItem(ShowcaseHelper.buildShowcase(activity!!, layout_example!!, R.string.showcase_learn_word_detail, "learn_show_2"))
                    sequence.addSequenceItem(ShowcaseHelper.buildShowcase(activity!!, btn_submit!!, R.string.showcase_learn_submit, "learn_show_3"))
                    sequence.addSequenceItem(ShowcaseHelper.buildShowcase(activity!!, text_skip!!, R.string.showcase_learn_skip, "learn_show_4"))
                    sequence.start()
                } catch (e: Exception) {
                    e.printStackTrace()
                }
            }, 2000)
        }
    }

    private fun initWordAudio(word: String?) {
        word ?: return
        // The word audio is fetched with the same getSentenceAudio call used for whole sentences,
        // with the word form as its text.
        DictModule.getWords().getSentenceAudio(word)
                .onErrorReturnItem("")
                .subscribe({
                    if (it != null && it.isNotEmpty()) {
                        wordAudio = it
                        findLearningActivity()?.playWordSound(it)
                    }
                }, {
                    it.printStackTrace()
                })
    }

    private fun pickExample(word: NetLearnWord): NetTrainWordExample {
        // Always takes the first example; an empty examples list throws NoSuchElementException.
        return word.examples.first()
    }

    /**
     * Covers the case where the data loaded while the page was off screen; showWord covers the
     * reverse order. Each time the page becomes visible again, the binding and audio requests run
     * again.
     */
    override fun setUserVisibleHint(isVisibleToUser: Boolean) {
        super.setUserVisibleHint(isVisibleToUser)
        userVisible = isVisibleToUser
        if (userVisible && exampleLoaded) {
            findLearningActivity()?.bindFragment(this, currentExample?.word)
            initSentenceAudio(currentExample?.example)
            initWordAudio(currentExample?.wordInExample)
        }
    }

    private fun showWord(word: NetLearnWord) {
        word.let {
            currentExample = pickExample(it)
            exampleLoaded = true
            if (userVisible) {
                findLearningActivity()?.bindFragment(this, word.word)
                initSentenceAudio(currentExample?.example)
                initWordAudio(currentExample?.wordInExample)
            }

            // A from value of 2 shows the "new" label; any other value hides it.
            if (it.from == 2) {
                label_new.visibility = View.VISIBLE
            } else {
                label_new.visibility = View.GONE
            }

            // Counts space-separated parts of the answer, so "gave up" shows the plural label with
            // the number 2.
            val wordGroup = currentExample!!.wordInExample.split(" ")
            if (wordGroup.size == 1) {
                text_word_type.text = getText(R.string.learn_word)
                text_word_type_num.text = "1"
            } else {
                text_word_type.text = getText(R.string.learn_words)
                text_word_type_num.text = wordGroup.size.toString()
            }


            // 生成填空
            val exampleContent = currentExample!!.example
            var idx = 0
            // The example container is rebuilt from scratch, starting with the numbered prefix.
            layout_example.removeAllViews()
            val tv = LayoutInflater.from(context).inflate(R.layout.view_learn_text_word, layout_example, false) as TextView
            tv.setTextColor(resources.getColor(R.color.colorPrimary))
            tv.text = (position + 1).toString() + ". "
            layout_example.addView(tv)

            // The quoted answer is tried before the generic word pattern at each position, so a
            // multi-word answer becomes one match. In "She gave up, finally." with answer "gave
            // up", the matches are "She", "gave up" and "finally"; the text ", " between them and
            // the trailing "." are added as plain text.
            val m = Pattern.compile("(${Pattern.quote(currentExample!!.wordInExample)})|${wordPattern}")
                    .matcher(exampleContent)
            while (m.find()) {
                val target = m.group()
                val start = m.start()
                // Text between the previous match end and this match, such as spaces and
                // punctuation.
                val normalText = exampleContent.substring(idx, start)

                if (normalText.isNotEmpty()) {
                    // 将前面的正常单词加上
                    val tvItem = LayoutInflater.from(context).inflate(R.layout.view_learn_text_word, layout_example, false) as TextView
                    tvItem.text = normalText
                    layout_example.addView(tvItem)
                }

                // 看是否是目标单词
                if (target == currentExample!!.wordInExample && answerInput == null) {
                    // 生成答案输入框
                    answerInput = LayoutInflater.from(context).inflate(R.layout.view_learn_text_input, layout_example, false) as EditText
                    // The hint is the answer itself; the wrong-answer branch changes its colour.
                    answerInput!!.hint = target
                    layout_example.addView(answerInput)
                } else {
                    val normal = LayoutInflater.from(context).inflate(R.layout.view_learn_text_word, layout_example, false) as TextView
                    normal.text = target
                    layout_example.addView(normal)
                }
                // Moves the cursor past this match so the next gap starts after it.
                idx = m.end()
            }
            if (idx < exampleContent.length) {
                // 将剩下的东西加上
                val normalText = exampleContent.substring(idx, exampleContent.length)

                if (normalText.isNotEmpty()) {
                    val tvItem = LayoutInflater.from(context).inflate(R.layout.view_learn_text_word, layout_example, false) as TextView
                    tvItem.text = normalText
                    layout_example.addView(tvItem)
                }
            }

            text_example_zh.text = currentExample!!.exampleZh

            // 生成简短释义
            if (it.explain != null) {
                layout_explain_so_short.visibility = View.VISIBLE
                layout_short_explain.visibility = View.GONE
                // A server-provided explanation replaces the dictionary list; otherwise the list
                // built from dict.st is shown.
                text_explain_so_short.text = it.explain!!.trim()
            } else {
                layout_explain_so_short.visibility = View.GONE
                layout_short_explain.visibility = View.VISIBLE

                val st = it.dict.st
                if (st == null || st.isEmpty()) {
                    layout_short_explain.visibility = View.GONE
                } else {
                    layout_short_explain.visibility = View.VISIBLE
                    // 移除旧的数据
                    layout_short_explain.removeAllViews()
                    // map is used only for its side effect of adding one row per entry, each
                    // showing its part of speech and translation.
                    st.map {
                        val item = LayoutInflater.from(context).inflate(R.layout.item_b_short_translate, layout_short_explain, false)
                        item.findViewById<TextView>(R.id.text_short_part_of_speech)!!.text = it.ps
                        item.findViewById<TextView>(R.id.text_short_explain)!!.text = it.tr
                        layout_short_explain.addView(item)
                    }
                }
            }

            answerInput?.let {
                it.addTextChangedListener(object : TextWatcher {
                    override fun afterTextChanged(s: Editable?) {
                        // Any edit clears the success, busy or error state shown on the button.
                        btn_submit.progress = 0
                    }

                    override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {

                    }

                    override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {

                    }
                })
                // Keyboard actions GO, DONE, SEARCH and SEND behave like tapping submit; returning
                // true consumes the event, and other actions fall through to the default handling.
                it.setOnEditorActionListener { textView, actionId, keyEvent ->
                    when (actionId) {
                        EditorInfo.IME_ACTION_GO,
                        EditorInfo.IME_ACTION_DONE,
                        EditorInfo.IME_ACTION_SEARCH,
                        EditorInfo.IME_ACTION_SEND -> {
                            btn_submit.performClick()
                            return@setOnEditorActionListener true
                        }
                        else -> return@setOnEditorActionListener false
                    }
                }
            }
            answerInput?.requestFocus()

            // 强制编辑框聚焦，并显示键盘
            if (answerInput != null)
                ScreenUtils.showKeyboard(answerInput!!)
        }
        // If the target word never matched in the sentence, no input exists and the card is shown
        // as empty.
        if (answerInput == null) showNoData(null, null)
    }

    fun captureCard(): Bitmap? {
        // Asserts the card layout exists, so this may only be called while the view is alive.
        return drawViewToBitmap(layout_card!!)
    }

    /**
     * Copies the drawing cache into a new bitmap. It returns null when no cache could be built,
     * and in that case the cache is left enabled.
     */
    private fun drawViewToBitmap(view: View): Bitmap? {
        view.isDrawingCacheEnabled = true
        view.buildDrawingCache(true)
        var bitmap: Bitmap? = null

        if (view.drawingCache != null) {
            bitmap = Bitmap.createBitmap(view.drawingCache)
            view.isDrawingCacheEnabled = false
        }
        return bitmap
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }

    companion object {
        /**
         * Stores the "position" and "bookId" arguments that onCreate reads.
         */
        fun newInstance(position: Int, wordBookId: Int): LearningFragment {
            val bundle = Bundle()
            bundle.putInt("position", position)
            bundle.putInt("bookId", wordBookId)
            val fragment = LearningFragment()
            fragment.arguments = bundle
            return fragment
        }
    }

    override fun onPause() {
        super.onPause()
        // onPause and onResume pair page-end and page-start analytics events under the same page
        // name.
        MobclickAgent.onPageEnd("LearningFragment")
    }

    override fun onResume() {
        super.onResume()
        MobclickAgent.onPageStart("LearningFragment")
    }
}
