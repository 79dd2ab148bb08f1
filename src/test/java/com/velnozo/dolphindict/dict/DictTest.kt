/*
 * Drives the dictionary screens end to end under Robolectric, against the local backend that
 * AppTest starts. It covers searches from the main bar, links, voice and suggestions, the word
 * book toggle on both entry screens, paged collection and history lists, word cards, pronunciation
 * audio and sync. Most tests open an entry through entry(), which starts a search from an empty
 * host screen, takes the activity the app queued next and runs the looper until the word or the
 * no-data title shows. Word book and history rows are read straight from the ORM to check their
 * status and counts.
 */
package com.velnozo.dolphindict.dict

import android.Manifest
import android.app.Activity
import android.app.SearchManager
import android.content.Intent
import android.net.Uri
import android.os.Looper
import android.support.v4.widget.SwipeRefreshLayout
import android.support.v7.widget.RecyclerView
import android.support.v7.widget.Toolbar
import android.text.Spanned
import android.text.style.ClickableSpan
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.EditorInfo
import android.widget.EditText
import android.widget.ImageView
import android.widget.ListView
import android.widget.TextView
import com.google.android.exoplayer2.Player
import com.google.android.exoplayer2.SimpleExoPlayer
import com.iflytek.cloud.SpeechRecognizer
import com.velnozo.dolphindict.AppTest
import com.velnozo.dolphindict.R
import com.velnozo.dolphindict.business.dao.obj.DbDictWordBook
import com.velnozo.dolphindict.business.dao.obj.DbDictWordSearchHistory
import com.velnozo.dolphindict.business.module.DictModule
import com.velnozo.dolphindict.business.module.LearnModule
import com.velnozo.dolphindict.controller.MainActivity
import com.velnozo.dolphindict.controller.SpeechRecognizerActivity
import com.velnozo.dolphindict.controller.dict.MyCollectionFragment
import com.velnozo.dolphindict.controller.dict.WordBDetailActivity
import com.velnozo.dolphindict.controller.dict.WordDetailActivity
import com.velnozo.dolphindict.controller.dict.WordSearchedHistoryActivity
import com.velnozo.dolphindict.controller.learn.WordCardActivity
import com.velnozo.dolphindict.helper.ExoPlayerHelper
import com.velnozo.dolphindict.service.SyncService
import com.velnozo.dolphindict.view.HiddenTextView
import com.velnozo.ttodo.model.LiteOrmFactory
import io.reactivex.plugins.RxJavaPlugins
import kotlinx.android.synthetic.main.activity_b_word_detail.*
import kotlinx.android.synthetic.main.activity_main_new.*
import kotlinx.android.synthetic.main.activity_word_card.*
import org.junit.Assert.*
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import java.io.File
import java.time.Duration

class DictTest : AppTest() {
    /**
     * These are getters, so each use fetches the current application, word module and ORM.
     */
    private val app get() = RuntimeEnvironment.getApplication()
    private val words get() = DictModule.getWords()
    private val orm get() = LiteOrmFactory.getLiteOrm()
    /** An empty entry screen that the searches start from, as screens of the app do. */
    private val host by lazy { start(WordBDetailActivity::class.java) }

    /**
     * Each call queries the table afresh, so assertions see the rows as they are at that moment.
     */
    private fun history() = orm.query(DbDictWordSearchHistory::class.java)
    private fun book() = orm.query(DbDictWordBook::class.java)
    /**
     * Gives null when the view is missing or hidden, which lets idleUntil wait for it to appear.
     */
    private fun shown(a: Activity, id: Int) = a.findViewById<TextView>(id)?.takeIf { it.isShown }?.text?.toString()
    private fun text(v: View, id: Int) = v.findViewById<TextView>(id).text.toString()

    /** Searches [word] the way every search in the app does, and waits for the entry or its no-data state. */
    private fun entry(word: String): WordBDetailActivity {
        // The host only launches the search; the entry is whatever activity the app queues next.
        WordBDetailActivity.startSearch(host, word)
        val a = next() as WordBDetailActivity
        // Waits for either outcome, so a missing word does not run into the timeout.
        assertTrue(idleUntil { a.text_word.text.isNotEmpty() || shown(a, R.id.text_no_data_title) != null })
        return a
    }

    /**
     * Drains the looper, then measures and lays out the window at screen size, so that
     * RecyclerView binds rows and findViewHolderForAdapterPosition returns them.
     */
    private fun layout(a: Activity) {
        shadowOf(Looper.getMainLooper()).idle()
        val d = a.window.decorView
        val m = a.resources.displayMetrics
        d.measure(View.MeasureSpec.makeMeasureSpec(m.widthPixels, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(m.heightPixels, View.MeasureSpec.EXACTLY))
        d.layout(0, 0, m.widthPixels, m.heightPixels)
    }

    /**
     * Saves a history row in the state a first search leaves: one search, pending_insert, and
     * wordLow equal to the word as given.
     */
    private fun historyRow(word: String) = orm.save(DbDictWordSearchHistory().apply {
        this.word = word; wordLow = word; searchTimes = 1; status = "pending_insert"
    })

    /** Records the ranges the list announces as inserted. */
    private fun inserted(r: RecyclerView) = mutableListOf<Pair<Int, Int>>().also { l ->
        r.adapter.registerAdapterDataObserver(object : RecyclerView.AdapterDataObserver() {
            // Only insert notifications are recorded; changes and removals go unseen.
            override fun onItemRangeInserted(start: Int, count: Int) {
                l += start to count
            }
        })
    }

    /** Scrolls [r] to its end until the next page has arrived. */
    private fun scrollToEnd(a: Activity, r: RecyclerView, total: Int) = idleUntil {
        // Scrolling and laying out again on every poll lets the list see its last row and ask for
        // the next page.
        r.scrollToPosition(r.adapter.itemCount - 1)
        layout(a)
        // Done once the adapter reaches the expected total, e.g. 55 for a first page of 50 plus 5.
        r.adapter.itemCount == total
    }

    @Test
    fun searchFromMainBarShowsEntryAndRecordsHistory() {
        val main = start(MainActivity::class.java)
        // Relies on the search bar's child 1 being its text field.
        val field = main.searchView.getChildAt(1) as EditText
        field.setText("  ")
        // A query of only spaces starts no activity.
        field.onEditorAction(EditorInfo.IME_ACTION_SEARCH)
        assertNull(shadowOf(app).nextStartedActivity)

        field.setText("Apple")
        // The search lower-cases the word: "Apple" is shown and recorded as "apple".
        field.onEditorAction(EditorInfo.IME_ACTION_SEARCH)
        val a = next() as WordBDetailActivity
        assertTrue(idleUntil { a.text_word.text.toString() == "apple" })
        assertEquals("apple", a.text_title.text.toString())
        // Child 0 of the pronunciations is the UK row and child 1 the US row, told apart by their
        // flag drawables.
        val uk = a.layout_pronunciations.getChildAt(0)
        assertEquals("/ˈæpl/", text(uk, R.id.text_text))
        assertEquals(R.drawable.flag_uk, shadowOf(uk.findViewById<ImageView>(R.id.image_icon).drawable).createdFromResId)
        assertEquals(R.drawable.flag_us, shadowOf(a.layout_pronunciations.getChildAt(1).findViewById<ImageView>(R.id.image_icon).drawable).createdFromResId)
        assertEquals("苹果；苹果树", text(a.layout_short_explain.getChildAt(0), R.id.text_short_explain))
        assertEquals("复数apples", a.text_cg.text.toString().trim())
        assertEquals("apple pie, apple tree", text(a.layout_extend.getChildAt(0), R.id.text_extend_words))
        assertEquals(1, a.layout_explain_e2e.childCount)
        assertEquals("苹果", text(a.layout_explain_e2z, R.id.text_explain_explain_zh))
        assertEquals(View.GONE, a.layout_explain_tw.visibility)
        assertEquals(2, a.layout_example.childCount)
        assertEquals("She ate an apple after lunch.", text(a.layout_example.getChildAt(0), R.id.text_example_t1))
        history().single().let {
            assertEquals("apple" to 1, it.word to it.searchTimes)
            assertEquals("pending_insert", it.status)
        }

        // A word in a text of links searches again: the same history row counts it.
        val links = a.layout_extend.getChildAt(0).findViewById<TextView>(R.id.text_extend_words)
        val spans = (links.text as Spanned).getSpans(0, links.length(), ClickableSpan::class.java)
        spans[0].onClick(links)
        val b = next() as WordBDetailActivity
        assertTrue(idleUntil { b.text_word.text.toString() == "apple" })
        history().single().let {
            assertEquals(2, it.searchTimes)
            // A repeat search updates the existing row instead of adding a second one.
            assertEquals("pending_update", it.status)
        }
    }

    @Test
    fun missingWordShowsNoDataAndIsNotRecorded() {
        val a = entry("Zzqxv")
        assertEquals("抱歉，没有找到这个单词", shown(a, R.id.text_no_data_title))
        assertEquals("", a.text_word.text.toString())
        // A word that is not found leaves no history row.
        assertTrue(history().isEmpty())
    }

    @Test
    fun reusedEntryShowsOnlyTheNewWordAndItsLikeState() {
        words.saveWord("apple")
        // Started by an ACTION_SEARCH intent carrying the query extra, rather than through
        // startSearch.
        val c = Robolectric.buildActivity(WordBDetailActivity::class.java, Intent(Intent.ACTION_SEARCH).putExtra(SearchManager.QUERY, "apple")).setup()
        val a = c.get()
        assertTrue(idleUntil { a.text_word.text.toString() == "apple" })
        assertTrue(a.sb_collection.isLiked)
        // newIntent reuses the same activity; the like state and the examples must follow book,
        // not keep apple's.
        c.newIntent(Intent(Intent.ACTION_SEARCH).putExtra(SearchManager.QUERY, "book"))
        assertTrue(idleUntil { a.text_word.text.toString() == "book" })
        assertFalse(a.sb_collection.isLiked)
        assertEquals(2, a.layout_example.childCount)
        assertEquals("I borrowed a book from the library.", text(a.layout_example.getChildAt(0), R.id.text_example_t1))
        assertEquals(View.VISIBLE, a.divider_example.visibility)
        // After destroy, the activity must be gone from WordBDetailActivity's activity list.
        c.pause().stop().destroy()
        assertFalse(a in WordBDetailActivity.getActivities())
    }

    @Test
    fun voiceSearchSearchesTheHeardTextAndSilenceCancels() {
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO)
        val main = start(MainActivity::class.java)
        fun listen(): Int {
            // Child 2 of the search bar is pressed as its voice button. The recognizer result is
            // handed back to main by hand.
            main.searchView.getChildAt(2).performClick()
            val asked = shadowOf(main).nextStartedActivityForResult
            assertEquals(SpeechRecognizerActivity::class.java.name, asked.intent.component!!.className)
            // Cleared so that the later next() sees only what main starts after the result.
            shadowOf(app).clearNextStartedActivities()
            val s = start(SpeechRecognizerActivity::class.java, asked.intent)
            assertTrue(idleUntil { s.isFinishing })
            shadowOf(main).receiveResult(asked.intent, shadowOf(s).resultCode, shadowOf(s).resultIntent)
            return shadowOf(s).resultCode
        }
        // The heard text has a capital, but the entry's query is lower case.
        SpeechRecognizer.hear("Book")
        assertEquals(Activity.RESULT_OK, listen())
        val a = next() as WordBDetailActivity
        assertEquals("book", a.query)

        // With nothing further heard, the second attempt returns RESULT_CANCELED and main starts
        // no search.
        assertEquals(Activity.RESULT_CANCELED, listen())
        assertNull(shadowOf(app).nextStartedActivity)
    }

    @Test
    fun likeSavesRemovesAndShowsStateForAnyCase() {
        val a = entry("apple")
        assertFalse(a.sb_collection.isLiked)
        // After liking, a fresh entry for "Apple" shows liked, so the like check ignores case.
        a.sb_collection.performClick()
        assertEquals(app.getString(R.string.word_added_to_word_book), ShadowToast.getTextOfLatestToast())
        assertTrue(entry("Apple").sb_collection.isLiked)
        // Unliking keeps the book row and marks it pending_delete.
        a.sb_collection.performClick()
        assertEquals(app.getString(R.string.word_removed_to_word_book), ShadowToast.getTextOfLatestToast())
        assertEquals("pending_delete", book().single().status)
        assertFalse(entry("apple").sb_collection.isLiked)

        // The page dictionary saves the word as typed, capitals and all.
        WordDetailActivity.launchSearch(host, "Book")
        val wd = next() as WordDetailActivity
        // A lambda so that each call looks the item up again; it is null until the toolbar menu
        // exists.
        val item = { wd.findViewById<Toolbar>(R.id.toolbar).menu.findItem(R.id.action_add_to_word_book) }
        assertTrue(idleUntil { item() != null })
        shadowOf(wd).clickMenuItem(R.id.action_add_to_word_book)
        // Saving here starts SyncService and switches the menu icon to delete.
        assertEquals(SyncService::class.java.name, shadowOf(app).nextStartedService.component!!.className)
        assertEquals(R.drawable.ic_delete_black_24dp, shadowOf(item().icon).createdFromResId)
        // Saved as "Book", the word still shows liked on the "book" entry.
        assertTrue(entry("book").sb_collection.isLiked)
        shadowOf(wd).clickMenuItem(R.id.action_add_to_word_book)
        assertEquals(app.getString(R.string.word_removed_to_word_book), ShadowToast.getTextOfLatestToast())
        assertEquals(R.drawable.ic_add_black_24dp, shadowOf(item().icon).createdFromResId)
        assertFalse(words.containsWord("book"))

        // Reused for a saved word, the toggle removes that word.
        words.saveWord("water")
        val c = Robolectric.buildActivity(WordDetailActivity::class.java, Intent(Intent.ACTION_SEARCH).putExtra(SearchManager.QUERY, "book")).setup()
        // The screen was built for the unsaved "book" and then reused for the saved "water". The
        // toggle must act on water, which it removes, leaving neither word saved.
        c.newIntent(Intent(Intent.ACTION_SEARCH).putExtra(SearchManager.QUERY, "water"))
        shadowOf(c.get()).clickMenuItem(R.id.action_add_to_word_book)
        assertFalse(words.containsWord("water") || words.containsWord("book"))
    }

    @Test
    fun collectionTabPagesRefreshesAndOpensEntryAndCards() {
        val main = start(MainActivity::class.java)
        // Page 1 of the main pager holds the collection fragment.
        main.viewPager.currentItem = 1
        val f = main.supportFragmentManager.fragments.first { it is MyCollectionFragment }
        val root = f.view!!
        assertTrue(idleUntil { text(root, R.id.text_no_data_title) == app.getString(R.string.load_error_no_data_main_collection) })

        // 55 words are saved: apple first, then w001 to w054.
        words.saveWord("apple")
        (1..54).forEach { words.saveWord("w%03d".format(it)) }
        // The refresh listener is private to SwipeRefreshLayout, so it is read by reflection and
        // called as a pull would call it.
        val swipe = root.findViewById<SwipeRefreshLayout>(R.id.swipe_refresh)
        (SwipeRefreshLayout::class.java.getDeclaredField("mListener").apply { isAccessible = true }
                .get(swipe) as SwipeRefreshLayout.OnRefreshListener).onRefresh()
        val list = root.findViewById<RecyclerView>(R.id.recycler)
        // The first page holds 50 rows, leaving 5 for the next.
        assertTrue(idleUntil { list.adapter.itemCount == 50 })
        assertNull(root.findViewById<View>(R.id.text_no_data_title))
        layout(main)
        val first = list.findViewHolderForAdapterPosition(0).itemView
        assertEquals("apple", text(first, R.id.text_word))
        // A row's translation fills in after binding, so the test waits for it.
        assertTrue(idleUntil { text(first, R.id.text_addition) == "苹果；苹果树" })
        first.performClick()
        assertEquals("apple", next().intent.getStringExtra(SearchManager.QUERY))

        val added = inserted(list)
        // Scrolling to the end loads the last 5 rows as one insert at position 50.
        assertTrue(scrollToEnd(main, list, 55))
        // An empty last page announces nothing.
        assertEquals(listOf(50 to 5), added.filter { it.second > 0 })

        root.findViewById<View>(R.id.float_btn).performClick()
        val cards = shadowOf(app).nextStartedActivity
        assertEquals(WordCardActivity::class.java.name, cards.component!!.className)
        // With no data source extra, the cards come from the word book (see the word card test).
        assertNull(cards.getStringExtra(WordCardActivity.dataSourceKey()))

        // A load still running when the tab's view goes ends with it.
        val errors = mutableListOf<Throwable>()
        // Collects errors that reach RxJava's global handler; none may arrive when a load outlives
        // its activity.
        RxJavaPlugins.setErrorHandler { errors += it }
        val c = Robolectric.buildActivity(MainActivity::class.java).setup()
        (c.get().supportFragmentManager.fragments.first { it is MyCollectionFragment } as MyCollectionFragment).loadData()
        // Torn down right after loadData, with the load possibly still running.
        c.pause().stop().destroy()
        // Gives a stray error up to a second to arrive; the list assertion below decides the
        // outcome.
        idleUntil(1000) { errors.isNotEmpty() }
        // Reset so that the handler does not carry into later tests.
        RxJavaPlugins.reset()
        assertEquals(listOf<Throwable>(), errors)
    }

    @Test
    fun searchHistoryPagesAndOpensEntryAndCards() {
        // 26 rows are saved: apple, then h01 to h25.
        historyRow("apple")
        (1..25).forEach { historyRow("h%02d".format(it)) }
        val a = start(WordSearchedHistoryActivity::class.java)
        val list = a.findViewById<RecyclerView>(R.id.recycler)
        // History pages by 20, so the first page shows 20 of the 26 rows.
        assertTrue(idleUntil { list.adapter.itemCount == 20 })
        layout(a)
        val first = list.findViewHolderForAdapterPosition(0).itemView
        assertEquals("apple", text(first, R.id.text_word))
        first.performClick()
        assertEquals("apple", next().intent.getStringExtra(SearchManager.QUERY))

        val added = inserted(list)
        assertTrue(scrollToEnd(a, list, 26))
        // The second page adds the last 6 rows at position 20.
        assertEquals(listOf(20 to 6), added.filter { it.second > 0 })

        a.findViewById<View>(R.id.float_btn).performClick()
        val cards = shadowOf(app).nextStartedActivity
        assertEquals(WordCardActivity::class.java.name, cards.component!!.className)
        // From history, the card screen gets searchedKey as its data source.
        assertEquals(WordCardActivity.searchedKey(), cards.getStringExtra(WordCardActivity.dataSourceKey()))
    }

    @Test
    fun wordCardsShowEachWordWithItsOwnTranslations() {
        // Each word mapped to the first short translation its card must show.
        val expected = mapOf("apple" to "苹果；苹果树", "book" to "书；本子", "run" to "跑；经营；运行")
        // A new user is logged in before the learn calls run.
        newUser()
        words.saveWord("book")
        words.saveWord("apple")
        historyRow("run")
        // A learned word: the first question of a joined book, answered.
        var learned: String? = null
        // Joins book 1, fetches its next word question, submits that word as the answer and keeps
        // the word.
        LearnModule.joinTrainBook(1).flatMap { LearnModule.getNextWord(1, "word") }
                .flatMap { q -> LearnModule.submitAnswer(q.word, 1, q.recordId, 1, q.word).map { q.word } }
                .subscribe({ learned = it }, { throw it })
        assertTrue(idleUntil { learned != null })
        // Opens the card screen for a source and maps each card's word to the first short
        // translation shown on it.
        fun cards(source: String?): Map<String, String> {
            val c = start(WordCardActivity::class.java, Intent(app, WordCardActivity::class.java).putExtra(WordCardActivity.dataSourceKey(), source))
            assertTrue(idleUntil { c.card.childCount > 0 })
            return (0 until c.card.childCount).map { c.card.getChildAt(it) }.associate {
                text(it, R.id.text_word) to text(it.findViewById<ViewGroup>(R.id.layout_short_trans).getChildAt(0), R.id.text_short_explain)
            }
        }
        // Without a source the cards show the word book's words; searchedKey shows only history
        // words, and learnedKey only the answered word.
        assertEquals(expected - "run", cards(null))
        assertEquals(expected - "apple" - "book", cards(WordCardActivity.searchedKey()))
        assertEquals(expected.filterKeys { it == learned }, cards(WordCardActivity.learnedKey()))
    }

    @Test
    fun pronunciationIsDownloadedOnceAndPlayed() {
        val a = entry("water")
        // Each word and accent is cached as cacheDir/audio/<word>-<accent>.wav.
        val uk = File(a.cacheDir, "audio/water-uk.wav")
        val row = a.layout_pronunciations.getChildAt(0)
        row.performClick()
        // The player is a private field of ExoPlayerHelper, read by reflection.
        val player = ExoPlayerHelper::class.java.getDeclaredField("player").apply { isAccessible = true }.get(a.exoPlayer) as SimpleExoPlayer
        val playing = { player.currentMediaItem?.playbackProperties?.uri }
        assertTrue(idleUntil { playing() == Uri.fromFile(uk) })
        assertTrue(uk.length() > 0 && player.playWhenReady)
        // The looper is advanced 20 ms per poll so the player's scheduled work runs until the
        // player is ready.
        assertTrue(idleUntil { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20)); player.playbackState == Player.STATE_READY })

        // With a known timestamp, a second click must play from the cache and leave the file
        // untouched.
        uk.setLastModified(1000)
        row.performClick()
        // Runs the looper for a full second; the condition never holds, so this is only a wait.
        idleUntil(1000) { false }
        assertEquals(1000L, uk.lastModified())
        a.layout_pronunciations.getChildAt(1).performClick()
        val us = File(a.cacheDir, "audio/water-us.wav")
        assertTrue(idleUntil { playing() == Uri.fromFile(us) })
        // The US row downloads its own file, so the cache holds exactly two.
        assertEquals(2, File(a.cacheDir, "audio").list()!!.size)

        // The sound still on the player, ending while the next one loads, is not taken for it.
        row.performClick()
        assertTrue(idleUntil { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20)); playing() == Uri.fromFile(uk) && player.playbackState == Player.STATE_READY })
        val unreachable = "http://127.0.0.1:9/audio/none.wav"
        // Nothing answers on loopback port 9, so this load fails, while the looper lets the uk
        // sound end.
        a.exoPlayer.prepare(unreachable)
        idleUntil(500) { false }
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        var refused = false
        // The last callback must run: the unreachable source is reported as refused.
        a.exoPlayer.replay(unreachable, null) { refused = true }
        assertTrue(refused)
    }

    @Test
    fun syncSendsPendingRowsAndKeepsServerIds() {
        newUser()
        words.saveWord("apple")
        words.saveWord("run")
        historyRow("book")
        start(MainActivity::class.java)
        // Starting MainActivity asks for SyncService; the test runs that service itself with the
        // same intent.
        val asked = shadowOf(app).nextStartedService
        assertEquals(SyncService::class.java.name, asked.component!!.className)
        fun sync(done: () -> Boolean) {
            Robolectric.buildService(SyncService::class.java, asked).create().startCommand(0, 1)
            assertTrue(idleUntil(done = done))
        }
        // The first sync sends both book words and the history row; all end synced with positive
        // server ids.
        sync { (book() + history()).all { it.status == "synced" } }
        assertTrue((book() + history()).all { it.serverId > 0 })

        // Next, a deleted word and an updated count are sent; one book row remains and history is
        // synced again.
        words.deleteWord("run")
        orm.update(history().single().apply { searchTimes = 3; status = "pending_update" })
        sync { book().size == 1 && history().single().status == "synced" }

        // What the server kept comes back down on the next start.
        words.clearAll()
        // After clearAll, init must restore only apple, so run's deletion reached the server, and
        // book keeps its count of 3.
        var done = false
        words.init().subscribe { done = it }
        assertTrue(idleUntil { done })
        assertEquals(listOf("apple"), book().map { it.word })
        assertEquals("book" to 3, history().single().let { it.word to it.searchTimes })
    }

    @Test
    fun pageDictionaryShowsEntryOrNoData() {
        // The page dictionary keeps the query's case in its title.
        WordDetailActivity.launchSearch(host, "Book")
        val a = next() as WordDetailActivity
        // The layout is redone on each poll, and the screen counts as ready once the word form
        // view exists.
        assertTrue(idleUntil { layout(a); a.findViewById<View>(R.id.text_word_form) != null })
        assertEquals("Book", a.supportActionBar!!.title)
        assertEquals("n. v.", shown(a, R.id.text_entry_part_of_speech))
        assertEquals("复数 books\n过去式 booked\n现在分词 booking", shown(a, R.id.text_word_form))
        assertEquals("[bʊk]", shown(a, R.id.text_text))
        assertEquals("a set of printed pages fastened together inside a cover", shown(a, R.id.text_gloss))
        assertEquals("I borrowed a book from the library.", shown(a, R.id.text_example))
        val zh = a.findViewById<HiddenTextView>(R.id.text_zh)
        // text_zh starts hidden; one click reveals its text.
        assertTrue(zh.hidden)
        zh.performClick()
        assertEquals("【中】书" to false, zh.text.toString() to zh.hidden)
        // A second view built with no text checks the toggle on an empty view.
        val empty = HiddenTextView(a, Robolectric.buildAttributeSet().build())
        empty.performClick()
        empty.performClick() // shaded again with no text set
        assertTrue(empty.hidden)

        WordDetailActivity.launchSearch(host, "Zzqxv")
        val none = next()
        assertTrue(idleUntil { shown(none, R.id.text_no_data_title) == "抱歉，没有找到这个单词" })
    }

    @Test
    fun suggestionsComeFromTheTwoWordLists() {
        val a = start(WordBDetailActivity::class.java)
        // The search button opens the entry screen's own search view.
        a.image_search.performClick()
        // The field is child 1 of the search view's first child; the suggestion list is child 1 of
        // the search view.
        val field = (a.search_view.getChildAt(0) as ViewGroup).getChildAt(1) as EditText
        val list = a.search_view.getChildAt(1) as ListView
        fun typed(text: String, done: (List<String>) -> Boolean): List<String> {
            field.setText(text)
            val shown = { (0 until list.adapter.count).map { list.adapter.getItem(it) as String } }
            assertTrue(idleUntil { done(shown()) })
            return shown()
        }
        // A common prefix fills the five-row limit, and each row starts with the typed text.
        assertTrue(typed("the") { it.size == 5 }.all { it.startsWith("the") })
        typed("zzqxv") { it.isEmpty() }
        // Typed with a capital, the rows still start with lower-case "wat"; water's position is
        // kept for the click.
        val water = typed("Wat") { it.isNotEmpty() }.also { assertTrue(it.all { w -> w.startsWith("wat") }) }.indexOf("water")
        assertEquals(View.VISIBLE, list.visibility)
        list.performItemClick(list.adapter.getView(water, null, list), water, water.toLong())
        // Picking a suggestion hides the search view and searches the picked word.
        assertEquals(View.GONE, a.search_view.visibility)
        val b = next() as WordBDetailActivity
        assertTrue(idleUntil { b.text_word.text.toString() == "water" })
    }
}
