/*
 * Shows one dictionary entry. A search intent carries the word, handleIntent stores it in query,
 * syncs the word-book toggle and starts loadWord, which fetches the entry off the main thread and
 * passes it to bindData. bindData rebuilds each section of the page from the Dict fields: it
 * inflates one row per item and hides a section when its data is null or empty, and bindSenses
 * does the same for the four translation lists. New searches from the search box, a suggestion or
 * a voice result all go through startSearch, which lowercases the word and sends another
 * ACTION_SEARCH intent. Every instance registers in a shared companion list so the close button
 * can finish them all at once.
 */
package com.velnozo.dolphindict.controller.dict

import android.app.Activity
import android.app.SearchManager
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.speech.RecognizerIntent
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.AdapterView
import android.widget.LinearLayout
import com.velnozo.dolphindict.R
import com.velnozo.dolphindict.business.module.DictModule
import com.velnozo.dolphindict.business.objs.dict.Dict
import com.velnozo.dolphindict.business.objs.dict.TranslationSense
import com.velnozo.dolphindict.controller.BaseActivity
import com.velnozo.dolphindict.controller.SpeechRecognizerActivity
import com.velnozo.dolphindict.helper.ExoPlayerHelper
import com.velnozo.dolphindict.utils.SearchAdapter
import com.velnozo.dolphindict.utils.T
import com.like.LikeButton
import com.like.OnLikeListener
import com.miguelcatalan.materialsearchview.MaterialSearchView
import com.umeng.analytics.MobclickAgent
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import io.reactivex.rxkotlin.subscribeBy
import io.reactivex.schedulers.Schedulers
import kotlinx.android.synthetic.main.activity_b_word_detail.*
import kotlinx.android.synthetic.main.item_b_example.view.*
import kotlinx.android.synthetic.main.item_b_explain.view.*
import kotlinx.android.synthetic.main.item_b_explain_explain.view.*
import kotlinx.android.synthetic.main.item_b_extend_view.view.*
import kotlinx.android.synthetic.main.item_b_short_translate.view.*
import kotlinx.android.synthetic.main.item_pronunciation.view.*

class WordBDetailActivity : BaseActivity() {
    // The word currently shown. The like listener saves or deletes this value, so handleIntent
    // must set it before the toggle is used; it stays empty until a search intent arrives.
    var query = ""
    // Mirrors the toggle: refreshLiked sets it from the word book, and the like listener updates
    // it on each tap.
    var liked = false
    // Holds the subscription of the latest loadWord call so onDestroy can dispose it; each new
    // load replaces the reference.
    private var disposable: Disposable? = null
    // Built on the first playUrl call, so a page where no pronunciation is tapped never creates a
    // player.
    val exoPlayer by lazy { ExoPlayerHelper(this) }

    // Registers in the shared list first, so the close button of this or any other instance can
    // reach it. The search view and toggle listener are set up before handleIntent runs
    // refreshLiked and loadWord.
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_b_word_detail)
        activities.add(this)
        supportActionBar?.title = ""
        toolbar.elevation = 15f
        image_back.setOnClickListener {
            onBackPressed()
        }
        image_close.setOnClickListener {
            // Finishes every registered detail page, not just this one; each page removes itself
            // from the list in onDestroy.
            for (activity in activities) {
                activity.finish()
            }
        }
        initSearch()
        handleIntent(intent)
    }

    // <editor-fold desc="Title">

    override fun setTitle(title: CharSequence?) {
        // Assigning title, as loadWord does, lands here and writes into the custom toolbar text,
        // because the action bar title is blanked in onCreate.
        text_title.text = title
    }

    // </editor-fold>

    // <editor-fold desc="Search">
    // ===========================================  搜索框  ===========================================

    fun initSearch() {
        search_view.setVoiceSearch(true)
        // Voice input opens the speech activity and asks for a single result; onActivityResult
        // picks up the match by the same request code.
        search_view.setVoiceClickListener {
            val i = Intent(this, SpeechRecognizerActivity::class.java)
            i.putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_WEB_SEARCH)
            i.putExtra(RecognizerIntent.EXTRA_MAX_RESULTS, 1)
            startActivityForResult(i, SpeechRecognizerActivity.getRequestCode())
            MobclickAgent.onEvent(this, "search_voice")
        }

        // The item-click listener below captures this adapter and reads the tapped suggestion from
        // it by position.
        val adapter = SearchAdapter(this, arrayOf())
        search_view.setAdapter(adapter)
        search_view.setOnQueryTextListener(object : MaterialSearchView.OnQueryTextListener {
            // The typed text goes through startSearch, which starts this activity with a fresh
            // ACTION_SEARCH intent instead of reloading this page directly.
            override fun onQueryTextSubmit(query: String): Boolean {
                startSearch(this@WordBDetailActivity, query)
                return false
            }

            // Only logs an analytics event per change; the typed text is not looked up until it is
            // submitted.
            override fun onQueryTextChange(newText: String): Boolean {
                MobclickAgent.onEvent(this@WordBDetailActivity, "search")
                return false
            }
        })
        search_view.setOnSearchViewListener(object : MaterialSearchView.SearchViewListener {
            override fun onSearchViewShown() {
            }

            override fun onSearchViewClosed() {
            }
        })
        search_view.setOnItemClickListener(object : AdapterView.OnItemClickListener {
            override fun onItemClick(parent: AdapterView<*>?, itemView: View, position: Int, id: Long) {
                search_view.closeSearch()
                // The tapped suggestion's string form becomes the query; the search view is closed
                // first so it does not stay open over the result.
                val query = adapter.getItem(position).toString()
                startSearch(this@WordBDetailActivity, query)
            }
        })
        image_search.setOnClickListener {
            search_view.showSearch()
        }
        // The toggle edits the word book at once: liking saves the current query and unliking
        // deletes it, each with a toast.
        sb_collection.setOnLikeListener(object : OnLikeListener {
            override fun liked(likeButton: LikeButton) {
                MobclickAgent.onEvent(this@WordBDetailActivity, "dict_collection")
                DictModule.getWords().saveWord(query)
                T.showNormal(getText(R.string.word_added_to_word_book))
                liked = true
            }

            override fun unLiked(likeButton: LikeButton) {
                DictModule.getWords().deleteWord(query)
                T.showNormal(getText(R.string.word_removed_to_word_book))
                liked = false
            }
        })
    }

    // Replaces the stored intent before handling it, so later reads of the activity's intent see
    // the newest search.
    override fun onNewIntent(intent: Intent) {
        setIntent(intent)
        handleIntent(intent)
    }

    // Intents with any other action are ignored and the page stays as it is. The retry handler
    // reads the query field when it runs, so a retry always uses the word from the most recent
    // search intent.
    fun handleIntent(intent: Intent) {
        if (Intent.ACTION_SEARCH == intent.action) {
            query = intent.getStringExtra(SearchManager.QUERY)
            refreshLiked()
            loadWord(query)
            setErrorClick {
                loadWord(query)
            }
        }
    }
    // </editor-fold>

    fun playUrl(url: String) {
        // Each tap prepares the player again with the given url.
        exoPlayer.prepare(url, true, true)
    }

    // Sets the toolbar title and shows the loading state, then fetches the entry on an io thread
    // and delivers it on the main thread. subscribeOn moves the upstream work wherever it sits in
    // the chain, so placing it after observeOn still runs getBWord off the main thread.
    private fun loadWord(query: String) {
        title = query
        showLoading()
        disposable = DictModule.getWords().getBWord(query)
            .observeOn(AndroidSchedulers.mainThread())
            .subscribeOn(Schedulers.io())
            .subscribeBy(
                onError = {
                    if (it.message?.contains("Not found") ?: false) {
                        // An error whose message contains "Not found" is treated as a missing word
                        // and gets the no-data screen with spelling advice. Any other error,
                        // including one with a null message, gets the retryable error screen.
                        noData("抱歉，没有找到这个单词", "请检测单词拼写是否正确，注意区分大小写")
                    } else {
                        error()
                    }
                    it.printStackTrace()
                },
                onNext = {
                    if (it?.su != 200) {
                        // A null reply, or one whose su code is anything but 200, is also shown as
                        // a missing word. Only a 200 reply is bound and clears the loading state.
                        noData("抱歉，没有找到这个单词", "请检测单词拼写是否正确，注意区分大小写")
                    } else {
                        bindData(it)
                        clearLoading()
                    }
                }
            )
    }

    // Most sections follow one rule: a null or empty field hides its container, otherwise the
    // container is cleared and refilled. That clearing is what keeps a second call for a new word
    // from leaving rows of the previous one.
    fun bindData(data: Dict) {
        if (data.tip != null) {
            text_tip.visibility = View.VISIBLE
            text_tip.text = data.tip
        } else {
            text_tip.visibility = View.GONE
        }

        text_word.text = data.wd

        // 发音
        layout_pronunciations.removeAllViews()
        if (data.po != null && !data.po.isEmpty()) {
            layout_pronunciations.visibility = View.VISIBLE
        } else {
            layout_pronunciations.visibility = View.GONE
        }
        if (data.po != null && !data.po.isEmpty()) {
            layout_pronunciations.visibility = View.VISIBLE

            data.po.forEach { po ->
                val pronView = LayoutInflater.from(this).inflate(R.layout.item_pronunciation,
                        layout_pronunciations, false)
                // The language label picks a flag: the two recognized labels map to the UK and US
                // flag drawables. Any other label yields -1, which hides the icon instead of
                // loading a resource.
                val image = when (po.la) {
                    "英" -> R.drawable.flag_uk
                    "美" -> R.drawable.flag_us
                    else -> -1
                }
                if (image < 0) {
                    pronView.image_icon.visibility = View.GONE
                } else {
                    pronView.image_icon.visibility = View.VISIBLE
                    pronView.image_icon.setImageResource(image)
                }
                pronView.text_text.text = po.po
                layout_pronunciations.addView(pronView)
                // Each row captures its own entry, so a tap plays that entry's audio url.
                pronView.setOnClickListener {
                    playUrl(po.au)
                }
            }
        } else {
            layout_pronunciations.visibility = View.GONE
        }

        // 词形变化
        if (data.cg != null && !data.cg.isEmpty()) {
            // Word forms are joined into one line, each as its type text, then the word, then a
            // space, with joinToString's default ", " between them. For example, types a and b
            // with words x and y give "ax , by ".
            text_cg.text = data.cg.joinToString(transform = {
                "${it.t}${it.wd} "
            })
            text_cg.visibility = View.VISIBLE
        } else {
            text_cg.visibility = View.GONE
        }

        // 释义
        if (data.st == null || data.st.isEmpty()) {
            layout_short_explain.visibility = View.GONE
        } else {
            layout_short_explain.visibility = View.VISIBLE
            layout_short_explain.removeAllViews()
            data.st.forEach { st ->
                val view = LayoutInflater.from(this).inflate(R.layout.item_b_short_translate,
                        layout_short_explain, false)
                view.text_short_part_of_speech.text = st.ps
                view.text_short_explain.text = st.tr
                layout_short_explain.addView(view)
            }
        }

        // 扩展
        if (data.rw == null) {
            layout_extend.visibility = View.GONE
        } else {
            layout_extend.visibility = View.VISIBLE
            layout_extend.removeAllViews()
            // The related, synonym and antonym groups are each added only when present, all in the
            // same row layout with a different title. Their word lists use joinToString's default
            // comma separator.
            if (data.rw.rl != null) {
                val view = LayoutInflater.from(this).inflate(R.layout.item_b_extend_view,
                        layout_extend, false)
                view.text_extend_title.text = getText(R.string.layout_tab_group)
                view.text_extend_part_of_speech.text = data.rw.rl.ps
                view.text_extend_words.text = data.rw.rl.wds.joinToString(transform = { it })
                layout_extend.addView(view)
            }
            if (data.rw.sy != null) {
                val view = LayoutInflater.from(this).inflate(R.layout.item_b_extend_view,
                        layout_extend, false)
                view.text_extend_title.text = getText(R.string.layout_tab_sy)
                view.text_extend_part_of_speech.text = data.rw.sy.ps
                view.text_extend_words.text = data.rw.sy.wds.joinToString(transform = { it })
                layout_extend.addView(view)
            }
            if (data.rw.an != null) {
                val view = LayoutInflater.from(this).inflate(R.layout.item_b_extend_view,
                        layout_extend, false)
                view.text_extend_title.text = getText(R.string.layout_tab_an)
                view.text_extend_part_of_speech.text = data.rw.an.ps
                view.text_extend_words.text = data.rw.an.wds.joinToString(transform = { it })
                layout_extend.addView(view)
            }
        }

        // 翻译
        if (data.tr != null) {
            // Each of the four sense lists goes through bindSenses, which hides its layout and
            // divider when the list is null or empty.
            bindSenses(data.tr.auth, layout_explain_tw, divider_explain_tw)

            // 英译英
            bindSenses(data.tr.cross, layout_explain_e2e, divider_explain_e2e)

            // 英译中
            bindSenses(data.tr.homo, layout_explain_e2z, divider_explain_e2z)

            // 网络
            bindSenses(data.tr.web, layout_explain_web, divider_explain_web)
        } else {
            // With no translation block at all, the four containers are looked up by id and
            // hidden.
            layout_content.findViewById<LinearLayout>(R.id.layout_explain_tw).visibility = View.GONE
            layout_content.findViewById<LinearLayout>(R.id.layout_explain_e2z).visibility = View.GONE
            layout_content.findViewById<LinearLayout>(R.id.layout_explain_e2e).visibility = View.GONE
            layout_content.findViewById<LinearLayout>(R.id.layout_explain_web).visibility = View.GONE
        }

        // 例句
        if (data.eg != null && !data.eg.isEmpty()) {
            layout_example.visibility = View.VISIBLE
            divider_example.visibility = View.VISIBLE
            layout_example.removeAllViews()
            data.eg.forEach {
                val view = LayoutInflater.from(this).inflate(R.layout.item_b_example,
                        layout_example, false)
                // If the index contains a dot anywhere, its last character is dropped, so "3." is
                // shown as "3"; an index without a dot is shown unchanged.
                view.text_example_index.text =
                        if (it.ix.contains("."))
                            it.ix.substring(0, it.ix.length - 1)
                        else
                            it.ix
                view.text_example_t1.text = it.t1
                view.text_example_t2.text = it.t2
                // An example with no second text hides that line.
                if (it.t2 == null) {
                    view.text_example_t2.visibility = View.GONE
                }
                layout_example.addView(view)
            }
        } else {
            layout_example.visibility = View.GONE
            divider_example.visibility = View.GONE
        }
    }

    // Clears the layout first, so a repeated bind replaces the rows instead of appending to them.
    // Each sense becomes one inflated block with an optional part-of-speech label and one nested
    // row per entry in trs, and the index gets the same dot trimming as the examples.
    fun bindSenses(data: List<TranslationSense>?, layout: ViewGroup, divider: View) {
        layout.removeAllViews()
        if (data == null || data.isEmpty()) {
            layout.visibility = View.GONE
            divider.visibility = View.GONE
        } else {
            layout.visibility = View.VISIBLE
            divider.visibility = View.VISIBLE
            data.forEach {
                val viewTw = LayoutInflater.from(this).inflate(R.layout.item_b_explain,
                        layout, false)
                if (!it.ps.isNullOrEmpty()) {
                    viewTw.text_explain_tw_part_of_speech.visibility = View.VISIBLE
                    viewTw.text_explain_tw_part_of_speech.text = it.ps
                } else {
                    viewTw.text_explain_tw_part_of_speech.visibility = View.GONE
                }
                viewTw.layout_explain_tw_explain.removeAllViews()
                it.trs.forEach {
                    val viewTeExplain = LayoutInflater.from(this).inflate(R.layout.item_b_explain_explain,
                            viewTw.layout_explain_tw_explain, false)
                    viewTeExplain.text_explain_index.text =
                            if (it.ix.contains("."))
                                it.ix.substring(0, it.ix.length - 1)
                            else
                                it.ix
                    // When both texts are present they fill both lines. With only t1, the second
                    // line is hidden. Otherwise t2 takes the first line alone; this branch also
                    // runs when both are null, leaving the line empty.
                    if (it.t1 != null && it.t2 != null) {
                        viewTeExplain.text_explain_explain.text = it.t1
                        viewTeExplain.text_explain_explain_zh.text = it.t2
                    } else if (it.t1 != null) {
                        viewTeExplain.text_explain_explain.text = it.t1
                        viewTeExplain.text_explain_explain_zh.visibility = View.GONE
                    } else {
                        viewTeExplain.text_explain_explain.text = it.t2
                        viewTeExplain.text_explain_explain_zh.visibility = View.GONE
                    }
                    // The source line appears only when both lt and lu are non-empty, and only lu
                    // is shown as its text.
                    if (it.lt.isNullOrEmpty() || it.lu.isNullOrEmpty()) {
                        viewTeExplain.text_from.visibility = View.GONE
                    } else {
                        viewTeExplain.text_from.text = it.lu
                        viewTeExplain.text_from.visibility = View.VISIBLE
                    }
                    viewTw.layout_explain_tw_explain.addView(viewTeExplain)
                }
                layout.addView(viewTw)
            }
        }
        // Asks for a new layout pass after the children were replaced.
        layout.requestLayout()
    }

    // <editor-fold desc="收藏">
    // ===========================================  收藏  ===========================================
    private fun refreshLiked() {
        // Reads whether the word book holds the current query and pushes that state to the toggle,
        // so it must run after query is assigned.
        liked = DictModule.getWords().containsWord(query)
        sb_collection.setLiked(liked)
    }
    // </editor-fold>

    override fun onDestroy() {
        super.onDestroy()
        // Leaves the shared list so the close button no longer finishes this page, and disposes
        // the pending lookup so no result is delivered afterwards.
        activities.remove(this)
        disposable?.dispose()
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Uses only a successful result from the speech screen that carries data. The first match,
        // the only one requested, starts a new search.
        if (requestCode == SpeechRecognizerActivity.getRequestCode() && resultCode == Activity.RESULT_OK && data != null) {
            val matches = data.getStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS)
            if (matches != null && matches.size > 0) {
                startSearch(this, matches[0])
            }
        }
    }

    companion object {
        /**
         * Lowercases the query with the default locale before sending it, so every lookup and
         * word-book entry made through here uses the lowercase form.
         */
        fun startSearch(context: Context, query: String) {
            val intent = Intent(context, WordBDetailActivity::class.java)
            intent.action = Intent.ACTION_SEARCH
            intent.putExtra(SearchManager.QUERY, query.toLowerCase())
            context.startActivity(intent)
        }

        /**
         * This list is shared by every instance; each one leaves it when destroyed.
         */
        private val activities = mutableListOf<Activity>()

        /**
         * Hands out the same mutable list, not a copy, so callers can finish or change the
         * registered pages directly.
         */
        fun getActivities() = activities
    }
}
