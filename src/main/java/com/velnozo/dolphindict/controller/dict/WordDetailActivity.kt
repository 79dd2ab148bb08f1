/*
 * Shows the dictionary entry for one word, which arrives as an ACTION_SEARCH intent carrying a
 * SearchManager.QUERY extra. launchSearch builds that intent, and search-box submits, suggestion
 * clicks and voice results all go through it. handleIntent stores the query, syncs the word-book
 * flag and icon, then loads the word on the io scheduler. showEntities flattens the result into
 * typed Items that MyAdapter binds as a header, the entries with section rows between them, and an
 * optional etymology row. The inWordBook flag and the menu icon must match the current query, so
 * both handleIntent and onCreateOptionsMenu refresh them.
 */
package com.velnozo.dolphindict.controller.dict

import android.app.Activity
import android.app.SearchManager
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.speech.RecognizerIntent
import android.text.Html
import android.support.design.widget.CoordinatorLayout
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.support.v7.widget.Toolbar
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.AdapterView
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import com.github.siyamed.shapeimageview.CircularImageView
import com.velnozo.dolphindict.R
import com.velnozo.dolphindict.business.module.DictModule
import com.velnozo.dolphindict.business.objs.ui.Entity
import com.velnozo.dolphindict.controller.BaseActivity
import com.velnozo.dolphindict.controller.MainActivity
import com.velnozo.dolphindict.controller.SpeechRecognizerActivity
import com.velnozo.dolphindict.obj.Item
import com.velnozo.dolphindict.service.SyncService
import com.velnozo.dolphindict.utils.ScreenUtils
import com.velnozo.dolphindict.utils.SearchAdapter
import com.velnozo.dolphindict.utils.T
import com.velnozo.dolphindict.view.HiddenTextView
import com.velnozo.dolphindict.view.autolink.AutoLinkAllWordTextView
import com.velnozo.dolphindict.view.autolink.ParseToHtml
import com.miguelcatalan.materialsearchview.MaterialSearchView

import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.rxkotlin.subscribeBy
import io.reactivex.schedulers.Schedulers

class WordDetailActivity : BaseActivity() {
    /**
     * The word being shown. handleIntent sets it, and the word-book toggle, the icon check and the
     * error retry all read it when they run.
     */
    var query: String = ""

    /**
     * Null until onCreateOptionsMenu runs, so icon updates made before then only change
     * inWordBook.
     */
    private var menu: Menu? = null
    /**
     * Cached result of containsWord(query). It decides whether the toggle deletes or saves the
     * word.
     */
    private var inWordBook: Boolean = false


    /**
     * The layout and adapter are set up before handleIntent, because the first load needs the
     * RecyclerView and its MyAdapter.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_word_detail)

        (findViewById<FrameLayout>(R.id.top_bar).layoutParams as? CoordinatorLayout.LayoutParams)?.apply {
            this.topMargin = ScreenUtils.getTopBarMargin(this@WordDetailActivity)
        }
        // The top padding keeps the first list row from starting under the top bar, whose margin
        // is set just above.
        findViewById<RecyclerView>(R.id.recycler).setPadding(0, ScreenUtils.getContentPaddingTop(this), 0, 0)


            setSupportActionBar(findViewById<Toolbar>(R.id.toolbar))
            showHomeButton()
            supportActionBar?.setTitle("")

            findViewById<Toolbar>(R.id.toolbar).setNavigationIcon(R.drawable.ic_close_black_24dp)
            // The close icon returns to MainActivity. CLEAR_TOP removes the activities above it,
            // so the whole chain of looked-up words is dropped, while image_back and home step
            // back only one screen.
            findViewById<Toolbar>(R.id.toolbar).setNavigationOnClickListener {
                val intent = Intent(this, MainActivity::class.java)
                intent.flags = Intent.FLAG_ACTIVITY_CLEAR_TOP
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                startActivity(intent)
            }

            findViewById<ImageView>(R.id.image_back).setOnClickListener {
                onBackPressed()
            }
            findViewById<RecyclerView>(R.id.recycler).layoutManager = LinearLayoutManager(this)
            findViewById<RecyclerView>(R.id.recycler).adapter = MyAdapter()

            initSearch()
            // The starting intent is handled here, and later ones go to onNewIntent.
            handleIntent(intent)

    }

    /**
     * Wires the search view so that every way of choosing a word ends in launchSearch. Voice input
     * returns through onActivityResult.
     */
    fun initSearch() {
        findViewById<MaterialSearchView>(R.id.search_view).setVoiceSearch(true)
        findViewById<MaterialSearchView>(R.id.search_view).setVoiceClickListener({
            val intent = Intent(this@WordDetailActivity, SpeechRecognizerActivity::class.java)
            intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_WEB_SEARCH)
            intent.putExtra(RecognizerIntent.EXTRA_MAX_RESULTS, 1)
            startActivityForResult(intent, SpeechRecognizerActivity.getRequestCode())
        })

        // The adapter starts with no suggestions, and nothing in this class adds any.
        val searchAdapter = SearchAdapter(this, emptyArray())
        findViewById<MaterialSearchView>(R.id.search_view).setAdapter(searchAdapter)

        findViewById<MaterialSearchView>(R.id.search_view).setOnQueryTextListener(object : MaterialSearchView.OnQueryTextListener {
            override fun onQueryTextChange(newText: String): Boolean {
                return false
            }

            override fun onQueryTextSubmit(query: String): Boolean {
                launchSearch(this@WordDetailActivity, query)
                return false
            }
        })
        findViewById<MaterialSearchView>(R.id.search_view).setOnSearchViewListener(object : MaterialSearchView.SearchViewListener {
            override fun onSearchViewShown() {

            }

            override fun onSearchViewClosed() {

            }
        })
        // Closes the search view before opening the chosen suggestion, so the overlay does not
        // stay open over the result.
        findViewById<MaterialSearchView>(R.id.search_view).setOnItemClickListener (object : AdapterView.OnItemClickListener{
            override fun onItemClick(parent: AdapterView<*>?, view: View?, position: Int, id: Long) {
                findViewById<MaterialSearchView>(R.id.search_view).closeSearch()
                val query = searchAdapter.getItem(position).toString()
                launchSearch(this@WordDetailActivity, query)
            }
        })

    }

    /**
     * setIntent comes first, so later getIntent calls return the new search rather than the old
     * one.
     */
    override fun onNewIntent(intent: Intent) {
        setIntent(intent)
        handleIntent(intent)
    }

    /**
     * Intents with any other action are ignored, leaving the current word on screen.
     */
    fun handleIntent(intent: Intent) {
        if (Intent.ACTION_SEARCH == intent.action) {
            query = intent.getStringExtra(SearchManager.QUERY)
            // The word book state and icon follow the new word, so the toggle acts on it.
            updateWordBookIcon()
            loadWord(query)
            // The retry lambda reads query when it is called, so it reloads whatever word is
            // current at that time.
            setErrorClick { loadWord(query) }
        }
    }

    /**
     * The menu is kept so updateWordBookIcon can change the toggle icon later. It is refreshed
     * here because a query handled before the menu existed could not set the icon.
     */
    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        this.menu = menu
        // Inflate the menu; this adds items to the action bar if it is present.
        menuInflater.inflate(R.menu.menu_word_detail, menu)
        // Links the search view to the toolbar's search item.
        findViewById<MaterialSearchView>(R.id.search_view).setMenuItem(menu.findItem(R.id.action_search))
        updateWordBookIcon()
        return true
    }

    /**
     * Only the home branch returns early. Search and the word-book toggle fall through to the
     * superclass result.
     */
    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        // Handle item selection
        when (item.itemId) {
            R.id.action_search -> {
                findViewById<MaterialSearchView>(R.id.search_view).showSearch()
            }
            android.R.id.home -> {
                onBackPressed()
                return true
            }
            // Flips membership for the current query. inWordBook is set directly, and then
            // updateWordBookIcon checks it again against DictModule.
            R.id.action_add_to_word_book -> {
                if (inWordBook) {
                    DictModule.getWords().deleteWord(query)
                    inWordBook = false
                    T.showNormal(getText(R.string.word_removed_to_word_book))
                } else {
                    DictModule.getWords().saveWord(query)
                    inWordBook = true
                    T.showNormal(getText(R.string.word_added_to_word_book))
                }
                updateWordBookIcon()
                // A sync is started after every add and every remove.
                SyncService.start(this)
            }
        }
        return super.onOptionsItemSelected(item)
    }

    /**
     * The title shows the word at once, before the lookup finishes. Loading stays visible until
     * clearLoading, noData or error replaces it.
     */
    private fun loadWord(word: String) {
        supportActionBar?.setTitle(word)
        showLoading()

        // getWord runs on the io scheduler because of subscribeOn, and results are delivered on
        // the main thread, so the views can be changed in the callbacks.
        DictModule.getWords()
                .getWord(word)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribeOn(Schedulers.io())
                .subscribeBy(onNext = {
                    if (it?.entities.isNullOrEmpty()) {
                        // A null result and a result with no entities both show the not-found
                        // message with a spelling hint.
                        noData("抱歉，没有找到这个单词", "请检测单词拼写是否正确，注意区分大小写")
                    } else {
                        clearLoading()
                        // The !! cannot fail here, because the branch above has already handled
                        // null and empty entities.
                        showEntities(it.entities!!)
                    }
                }, onError = {
                    error()
                    it.printStackTrace()
                })
    }

    /**
     * Builds the rows in display order. For two entities and an etymology the list is header,
     * entry, section, entry, section, etymology, so a section row never leads or trails the
     * entries.
     */
    fun showEntities(dictList: List<Entity>) {
        val items = arrayListOf<Item>()
        items.add(Item(MyAdapter.headerType))
        for ((index, entity) in dictList.withIndex()) {
            if (index != 0)
                items.add(Item(MyAdapter.sectionType))
            items.add(Item(MyAdapter.entryType, entity))
        }
        // A section row goes before the etymology only when one is found.
        val etymology = getEtymology(dictList)
        if (etymology != null) {
            items.add(Item(MyAdapter.sectionType))
            items.add(Item(MyAdapter.etymologyType, etymology))
        }
        (findViewById<RecyclerView>(R.id.recycler).adapter as MyAdapter).replaceItems(items)
        (findViewById<RecyclerView>(R.id.recycler).adapter as MyAdapter).notifyDataSetChanged()
    }

    /**
     * Returns the etymology of the first entity, even when that is null, without looking at later
     * entities. It returns null only for an empty list.
     */
    fun getEtymology(dictList: List<Entity>): String? {
        // Only the first entity's etymology is shown
        dictList.forEach {
            return it.etymology
        }
        return null
    }

    /**
     * Sets both the flag and the icon from what DictModule stores for query. The delete icon means
     * the word is saved, and the add icon means it is not.
     */
    fun updateWordBookIcon() {
        if (DictModule.getWords().containsWord(query)) {
            inWordBook = true
            menu?.findItem(R.id.action_add_to_word_book)?.setIcon(R.drawable.ic_delete_black_24dp)
        } else {
            inWordBook = false
            menu?.findItem(R.id.action_add_to_word_book)?.setIcon(R.drawable.ic_add_black_24dp)
        }
    }

    /**
     * Accepts only a successful result for the request code used in initSearch. It searches the
     * first recognised phrase, and a missing or empty result list does nothing.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (requestCode == SpeechRecognizerActivity.getRequestCode() && resultCode == Activity.RESULT_OK) {
            data?.let {
                it.getStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS)?.let {
                    if (it.size > 0)
                        launchSearch(this, it[0])
                }
            }
        }
    }


    /**
     * Binds the flat Item list built by showEntities. Each Item's type picks its layout, and its
     * payload holds the Entity or etymology String.
     */
    class MyAdapter : RecyclerView.Adapter<MyAdapter.MyViewHolder>() {
        class MyViewHolder(view: View) : RecyclerView.ViewHolder(view)

        companion object {
            private val TYPE_HEADER = 0
            private val TYPE_SECTION = 1
            private val TYPE_ENTRY = 2
            /**
             * TYPE_RESERVED has no accessor and no layout of its own, so onCreateViewHolder would
             * give it the entry layout.
             */
            private val TYPE_RESERVED = 3
            private val TYPE_ETYMOLOGY = 4

            val headerType: Int
                get() = TYPE_HEADER

            val sectionType: Int
                get() = TYPE_SECTION

            val entryType: Int
                get() = TYPE_ENTRY

            val etymologyType: Int
                get() = TYPE_ETYMOLOGY

        }

        /**
         * The only data source. Changing it does not notify the view, so callers must call
         * notifyDataSetChanged themselves, as showEntities does.
         */
        private val items = ArrayList<Item>()

        fun addItems(items: List<Item>) {
            this.items.addAll(items)
        }

        /**
         * Clears and then adds, so the old rows are gone before the new ones go in.
         */
        fun replaceItems(items: List<Item>) {
            clearItems()
            addItems(items)
        }

        fun clearItems() {
            this.items.clear()
        }

        override fun getItemCount(): Int {
            return items.size

        }

        override fun getItemViewType(position: Int): Int {
            return items[position].type
        }

        /**
         * Header and section rows are only inflated and get no data in onBindViewHolder. Any
         * unknown type falls back to the entry layout.
         */
        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): MyViewHolder {
            var myHolder: MyViewHolder
            when (viewType) {
                TYPE_ENTRY -> myHolder = MyViewHolder(LayoutInflater.from(parent.context).inflate(R.layout.item_entry, parent, false))
                TYPE_SECTION -> myHolder = MyViewHolder(LayoutInflater.from(parent.context).inflate(R.layout.item_section, parent, false))
                TYPE_HEADER -> myHolder = MyViewHolder(LayoutInflater.from(parent.context).inflate(R.layout.item_header, parent, false))
                TYPE_ETYMOLOGY -> myHolder = MyViewHolder(LayoutInflater.from(parent.context).inflate(R.layout.item_etymology, parent, false))
                else -> myHolder = MyViewHolder(LayoutInflater.from(parent.context).inflate(R.layout.item_entry, parent, false))
            }
            return myHolder
        }

        /**
         * Recycled entry views still hold the last word's content, so each list container below is
         * cleared before it is refilled.
         */
        override fun onBindViewHolder(holder: MyViewHolder, position: Int) {
            val view = holder.itemView
            val data = items[position].payload
            when {
                getItemViewType(position) === entryType -> {
                    val entry = items[position].payload as Entity

                    // Groups IPA transcriptions by their note, such as US or UK. Other
                    // pronunciation types are skipped.
                    val phonetics = mutableMapOf<String, MutableList<String>>()

                    entry.pronunciations?.forEach({
                        if ("IPA" == it.type) {
                            // Adds to the list for this note, creating the list the first time, so
                            // two US transcriptions end up on one row.
                            phonetics[it.note] = (phonetics[it.note] ?: mutableListOf()).apply { add(it.text) }
                        }
                    })
                    if (phonetics.isNotEmpty()) {
                        val layoutContent = view.findViewById<LinearLayout>(R.id.layout_pronunciations)
                        layoutContent.removeAllViews()
                        layoutContent.visibility = View.VISIBLE
                        phonetics.forEach { map ->
                            val layoutItem = LayoutInflater.from(view.context).inflate(R.layout.item_pronunciation, view.findViewById<LinearLayout>(R.id.layout_pronunciations), false)
                            // Only US and UK have flags. Any other note gets -1, which hides the
                            // icon below.
                            val flagRes: Int = when (map.key) {
                                "US" -> {
                                    R.drawable.flag_us
                                }
                                "UK" -> {
                                    R.drawable.flag_uk
                                }
                                else -> {
                                    -1
                                }
                            }
                            if (flagRes < 0) {
                                layoutItem.findViewById<CircularImageView>(R.id.image_icon).visibility = View.GONE
                            } else {
                                layoutItem.findViewById<CircularImageView>(R.id.image_icon).visibility = View.VISIBLE
                                layoutItem.findViewById<CircularImageView>(R.id.image_icon).setImageResource(flagRes)
                            }
                            // Drops texts of two characters or fewer and replaces each text's
                            // first and last characters with square brackets. For example,
                            // /həˈləʊ/ becomes [həˈləʊ], and several texts are joined with spaces.
                            layoutItem.findViewById<TextView>(R.id.text_text).setText(map.value.filter({ it.length > 2 }).joinToString(separator = " ", transform = {
                                "[${it.substring(1, it.length - 1)}]"
                            }))
                            layoutContent.addView(layoutItem)
                        }
                    } else {
                        view.findViewById<LinearLayout>(R.id.layout_pronunciations).visibility = View.GONE

                    }

                    // Parts of speech are lower-cased and joined with single spaces. An empty or
                    // null list leaves the text empty but still visible.
                    val partOfSpeech = StringBuffer()
                    entry.partsOfSpeech?.forEachIndexed { index, part ->
                        if (index != 0) {
                            partOfSpeech.append(" ")
                        }
                        partOfSpeech.append(part.toLowerCase())
                    }
                    view.findViewById<TextView>(R.id.text_entry_part_of_speech).setText(partOfSpeech.toString())

                    // Word Forms
                    val wordForms = StringBuffer()
                    // Forms are joined with <br> and shown through Html.fromHtml, so each form
                    // sits on its own line.
                    entry.wordForms?.forEachIndexed { index, wordForm ->
                        val showText = wordForm.showText
                        if(showText != null)  {
                            // The separator goes between appended forms, so forms without a
                            // showText leave no empty line.
                            if (wordForms.isNotEmpty()) wordForms.append("<br>")
                            wordForms.append(showText)
                        }
                    }
                    // The view is hidden when no form had a showText, so a recycled view does not
                    // show the last word's forms.
                    if (wordForms.isEmpty()) {
                        view.findViewById<AutoLinkAllWordTextView>(R.id.text_word_form).visibility = View.GONE
                    } else {
                        view.findViewById<AutoLinkAllWordTextView>(R.id.text_word_form).visibility = View.VISIBLE
                        view.findViewById<AutoLinkAllWordTextView>(R.id.text_word_form).setText(Html.fromHtml(wordForms.toString()))
                    }


                    // Senses
                    view.findViewById<LinearLayout>(R.id.layout_sense_container).removeAllViews()
                    // Numbering counts only the senses that are shown. It starts at 1 and skips
                    // senses without a gloss, so the numbers have no gaps.
                    var senseCount = 1
                    entry.senses?.forEach({ sense ->
                        if (sense.gloss == null) return@forEach
                        // Each sense row is inflated without a parent and then added to
                        // layout_sense_container below.
                        val senseItem = View.inflate(view.context, R.layout.item_sense, null)
                        senseItem.findViewById<AutoLinkAllWordTextView>(R.id.text_gloss).text = ParseToHtml.parseGloss(sense.gloss!!)
                        senseItem.findViewById<TextView>(R.id.text_sense_index).text = (senseCount++).toString()

                        if (!sense.translations.isNullOrEmpty()) {
                            senseItem.findViewById<HiddenTextView>(R.id.text_zh).visibility = View.VISIBLE
                            // The translations are joined into one hidden text. hideText right
                            // after means it starts hidden, even in a recycled row.
                            senseItem.findViewById<HiddenTextView>(R.id.text_zh).setHiddenText("【中】" + sense.translations!!.joinToString(separator = "，", transform = {
                                it.translation
                            }))
                            senseItem.findViewById<HiddenTextView>(R.id.text_zh).hideText()
                        } else {
                            senseItem.findViewById<HiddenTextView>(R.id.text_zh).visibility = View.GONE
                        }

                        senseItem.findViewById<LinearLayout>(R.id.layout_example_container).removeAllViews()
                        // Each example string gets its own inflated row in the sense's example
                        // container.
                        sense.examples?.forEach { example ->
                            val exampleItem = View.inflate(view.context, R.layout.item_example, null)
                            exampleItem.findViewById<AutoLinkAllWordTextView>(R.id.text_example).text = example
                            senseItem.findViewById<LinearLayout>(R.id.layout_example_container).addView(exampleItem)
                        }
                        view.findViewById<LinearLayout>(R.id.layout_sense_container).addView(senseItem)
                    })

                }
                // The etymology row binds only a String payload, and any other payload leaves the
                // view as it is.
                getItemViewType(position) === etymologyType -> {
                    (data as? String)?.let {
                        view.findViewById<AutoLinkAllWordTextView>(R.id.text_etymology_content).text = ParseToHtml.parseEtymology(it)
                    }
                }
            }
        }
    }

    companion object {
        /**
         * Every search path uses this method. It starts a new WordDetailActivity with
         * ACTION_SEARCH and the word as SearchManager.QUERY, which handleIntent needs in order to
         * load anything.
         */
        fun launchSearch(context: Context, word: String) {
            val intent = Intent(context, WordDetailActivity::class.java)
            intent.action = Intent.ACTION_SEARCH
            intent.putExtra(SearchManager.QUERY, word)
            context.startActivity(intent)
        }
    }
}
