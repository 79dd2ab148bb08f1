/*
 * Shows a swipeable deck of word cards built from one of three word lists, picked by the
 * data_source intent extra. onCreate reads that extra and calls one loader. Each loader fetches
 * its list on the io scheduler and expands every entry into a full Dict through fetchBWord. It
 * then gathers the results into one list and hands it to showCards on the main thread. showCards
 * installs an adapter on the card panel that fills one card per Dict. Each loader shows a loading
 * state first and ends in exactly one of noData, clearLoading or error.
 */
package com.velnozo.dolphindict.controller.learn

import android.os.Bundle
import android.support.v7.widget.Toolbar
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.TextView
import com.github.siyamed.shapeimageview.CircularImageView
import com.velnozo.dolphindict.R
import com.velnozo.dolphindict.business.module.DictModule
import com.velnozo.dolphindict.business.module.LearnModule
import com.velnozo.dolphindict.business.objs.dict.Dict
import com.velnozo.dolphindict.controller.BaseActivity
import com.velnozo.dolphindict.controller.dict.WordBDetailActivity
import com.velnozo.dolphindict.helper.ExoPlayerHelper
import com.velnozo.dolphindict.utils.T
import com.velnozo.dolphindict.view.autolink.AutoLinkAllWordTextView
import com.stone.card.CardSlidePanel
import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.exceptions.Exceptions
import io.reactivex.rxkotlin.subscribeBy
import io.reactivex.schedulers.Schedulers
import kotlinx.android.synthetic.main.activity_word_card.*

class WordCardActivity : BaseActivity() {
    // The collection, learned and searched strings are not extra names of their own. They are the
    // accepted values of the data_source extra, and onCreate compares against them. Callers should
    // build intents from these functions so both sides use the same strings.
    companion object {
        private val dataSourceExtra = "data_source"
        private val orderExtra = "order"
        private val collectionExtra = "collection"
        private val learnedExtra = "learned"
        private val searchedExtra = "searched"
        fun dataSourceKey() = dataSourceExtra
        fun orderKey() = orderExtra
        fun collectionKey() = collectionExtra
        fun learnedKey() = learnedExtra
        fun searchedKey() = searchedExtra

    }

    // Lazy, so the player is only built on the first pronunciation tap; one instance then serves
    // every card.
    private val exoPlayer by lazy { ExoPlayerHelper(this) }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_word_card)
        setSupportActionBar(toolbar)
        showHomeButton()
        val dataSource = intent.getStringExtra(dataSourceKey())
        // A missing or blank source falls back to the collection; unknown sources load nothing
        when {
            dataSource.isNullOrBlank() || dataSource == collectionKey() -> initCollection()
            dataSource == learnedKey() -> initLearned()
            dataSource == searchedKey() -> initSearched()
        }

    }

    fun initCollection() {
        showLoading()
        // Asks for the whole saved list in one page (offset 0, size Int.MAX_VALUE), sorted by
        // "wordLow". Null entries are dropped before lookup. Because flatMap merges the lookups,
        // card order follows the order in which lookups finish, which need not match the saved
        // order. If any single lookup fails, toList fails as a whole and no cards are shown.
        DictModule.getWords()
                .getSavedWord(0, Int.MAX_VALUE, "wordLow")
                .flatMap { Observable.fromIterable(it.filterNotNull()) }
                .flatMap { DictModule.getWords().fetchBWord(it) }
                .toList()
                .observeOn(AndroidSchedulers.mainThread())
                .subscribeOn(Schedulers.io())
                .subscribe({
                    // The adapter is installed even for an empty list, so an old deck is replaced
                    // by zero cards before the empty state appears.
                    showCards(it)
                    if (it.isEmpty()) {
                        noData()
                    } else {
                        clearLoading()
                    }
                }, {
                    T.showThrowableError(it)
                    error()
                })
    }

    fun initLearned() {
        showLoading()
        // The order value is passed straight through; an absent extra is sent as an empty order.
        val order = intent.getStringExtra(orderKey()) ?: ""
        // Without a book id extra, -1 is sent as the book id.
        LearnModule.getUserLearnWordList(0, Int.MAX_VALUE, order, intent.getIntExtra(MyLearnedWordActivity.bookIdKey, -1))
                .flatMap {
                    // Exceptions.propagate throws, and a throw inside flatMap becomes onError. A
                    // response that is not ok therefore skips every card lookup and ends in
                    // error(), with it.msg as the message.
                    if (!it.isOk)
                        Exceptions.propagate(Exception(it.msg))
                    Observable.fromIterable(it.data)
                }
                .flatMap { DictModule.getWords().fetchBWord(it.word) }
                .toList().toObservable()
                .observeOn(AndroidSchedulers.mainThread())
                .subscribeOn(Schedulers.io())
                .subscribeBy(onError = {
                    T.showThrowableError(it)
                    error()
                }, onNext = {
                    showCards(it)
                    if (it.isEmpty()) {
                        noData()
                    } else {
                        clearLoading()
                    }
                })
    }

    fun initSearched() {
        showLoading()
        // Same pipeline as initCollection, but the source is the searched-word history instead of
        // the saved words.
        DictModule.getWords()
                .getSearchedWord(0, Int.MAX_VALUE, "wordLow")
                .flatMap { Observable.fromIterable(it.filterNotNull()) }
                .flatMap { DictModule.getWords().fetchBWord(it) }
                .toList()
                .observeOn(AndroidSchedulers.mainThread())
                .subscribeOn(Schedulers.io())
                .subscribe({
                    showCards(it)
                    if (it.isEmpty()) {
                        noData()
                    } else {
                        clearLoading()
                    }
                }, {
                    T.showThrowableError(it)
                    error()
                })
    }

    fun showCards(list: List<Dict>) {
        // Each call builds a new adapter over the given list, replacing whatever deck was shown
        // before.
        card.setAdapter(object : BaseAdapter() {

            override fun getItem(position: Int) = getDict(position)

            override fun getItemId(position: Int) = position.toLong()

            // Indexes the list directly; positions are expected to stay below getCount.
            fun getDict(position: Int) = list[position]

            override fun getView(position: Int, convertView: View?, parent: ViewGroup?): View {
                // A recycled convertView still holds the previous word's child views and
                // visibility. Every section below therefore resets or clears its content before
                // filling it.
                val contentView = convertView ?: LayoutInflater.from(this@WordCardActivity).inflate(R.layout.item_word_card, parent, false)
                val dict = getDict(position)
                val longTrans = contentView.findViewById<ViewGroup>(R.id.layout_bottom)!!
                val shortTrans = contentView.findViewById<ViewGroup>(R.id.layout_short_trans)!!
                longTrans.visibility = View.GONE
                contentView.findViewById<View>(R.id.btn_show)!!.visibility = View.VISIBLE
                contentView.findViewById<View>(R.id.divider)!!.setLayerType(View.LAYER_TYPE_SOFTWARE, null)

                // pronunciations
                val pron = contentView.findViewById<ViewGroup>(R.id.layout_pronunciation)!!
                // Without this clear, a reused card would stack the old word's pronunciations
                // above the new ones.
                pron.removeAllViews()
                if (dict.po != null && dict.po.isNotEmpty()) {
                    pron.visibility = View.VISIBLE
                    dict.po.forEach {
                        val v = LayoutInflater.from(this@WordCardActivity).inflate(R.layout.item_pronunciation, pron, false)
                        // The label picks the flag: "英" gives the UK flag and "美" the US flag. Any
                        // other label, including null, gives -1, which hides the icon.
                        val icon = when (it.la) {
                            "英" -> R.drawable.flag_uk
                            "美" -> R.drawable.flag_us
                            else -> -1
                        }
                        if (icon < 0) {
                            v.findViewById<CircularImageView>(R.id.image_icon)!!.visibility = View.GONE
                        } else {
                            v.findViewById<CircularImageView>(R.id.image_icon)!!.visibility = View.VISIBLE
                            v.findViewById<CircularImageView>(R.id.image_icon)!!.setImageResource(icon)
                        }
                        v.findViewById<TextView>(R.id.text_text)!!.text = it.po
                        pron.addView(v)
                        // The click ignores the view argument and captures this pronunciation, so
                        // each row plays its own audio from it.au.
                        v.setOnClickListener { _ ->
                            exoPlayer.prepare(it.au, true, false)
                        }
                    }
                } else {
                    pron.visibility = View.GONE
                }

                // short trans
                contentView.findViewById<TextView>(R.id.text_word)!!.text = dict.wd
                shortTrans.removeAllViews()
                // When there are no short translations, the container stays cleared and visible
                // rather than hidden.
                if (dict.st != null && dict.st.isNotEmpty()) {
                    dict.st.forEach {
                        val v = LayoutInflater.from(this@WordCardActivity).inflate(R.layout.item_b_short_translate, shortTrans, false)
                        v.findViewById<TextView>(R.id.text_short_part_of_speech)!!.text = it.ps
                        v.findViewById<TextView>(R.id.text_short_explain)!!.text = it.tr
                        shortTrans.addView(v)
                    }
                }

                // The button reveals the long translation and hides itself; because the reset at the
                // top of getView collapses the section again on rebinding, the expanded state is
                // never carried to another word.
                contentView.findViewById<View>(R.id.btn_show)!!.setOnClickListener {
                    longTrans.visibility = View.VISIBLE
                    it.visibility = View.GONE

                }

                val extend = longTrans.findViewById<ViewGroup>(R.id.extend_trans)!!
                // The extend area is cleared only in this branch; the else branch hides it, so
                // stale children are never seen. If rl, sy and an are all null, the area is
                // visible but empty.
                if (dict.rw != null) {
                    extend.visibility = View.VISIBLE
                    extend.removeAllViews()
                    dict.rw.rl?.let { group ->
                        val v = LayoutInflater.from(this@WordCardActivity).inflate(R.layout.item_b_extend_view, extend, false)
                        v.findViewById<TextView>(R.id.text_extend_title)!!.text = getText(R.string.layout_tab_group)
                        v.findViewById<TextView>(R.id.text_extend_part_of_speech)!!.text = group.ps
                        // joinToString uses ", " by default, so ["big", "large"] shows as "big,
                        // large".
                        v.findViewById<AutoLinkAllWordTextView>(R.id.text_extend_words)!!.text = group.wds.joinToString { it }
                        extend.addView(v)
                    }
                    // Synonym block, built the same way as the group block above, with its own
                    // title.
                    dict.rw.sy?.let { group ->
                        val v = LayoutInflater.from(this@WordCardActivity).inflate(R.layout.item_b_extend_view, extend, false)
                        v.findViewById<TextView>(R.id.text_extend_title)!!.text = getText(R.string.layout_tab_sy)
                        v.findViewById<TextView>(R.id.text_extend_part_of_speech)!!.text = group.ps
                        v.findViewById<AutoLinkAllWordTextView>(R.id.text_extend_words)!!.text = group.wds.joinToString { it }
                        extend.addView(v)
                    }
                    // Antonym block; at most three extend blocks can appear, in the order group,
                    // synonym, antonym.
                    dict.rw.an?.let { group ->
                        val v = LayoutInflater.from(this@WordCardActivity).inflate(R.layout.item_b_extend_view, extend, false)
                        v.findViewById<TextView>(R.id.text_extend_title)!!.text = getText(R.string.layout_tab_an)
                        v.findViewById<TextView>(R.id.text_extend_part_of_speech)!!.text = group.ps
                        v.findViewById<AutoLinkAllWordTextView>(R.id.text_extend_words)!!.text = group.wds.joinToString { it }
                        extend.addView(v)
                    }
                } else {
                    extend.visibility = View.GONE
                }

                // Opens the detail screen by searching the word text dict.wd, not by passing the
                // Dict object.
                longTrans.findViewById<View>(R.id.text_show_detail)!!.setOnClickListener { v ->
                    WordBDetailActivity.startSearch(this@WordCardActivity, dict.wd)
                }
                return contentView
            }

            override fun getCount(): Int {
                // The deck size always matches the list given to showCards.
                return list.size
            }
        })
    }
}
