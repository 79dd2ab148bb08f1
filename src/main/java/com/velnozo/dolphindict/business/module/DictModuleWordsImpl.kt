/*
 * Keeps a local word book and search history in LiteOrm tables and fetches dictionary entries and
 * sentence audio over HTTP. Local rows carry a status string: local edits set pending_insert,
 * pending_update or pending_delete, and rows copied from the server are stored as synced. The two
 * lookup paths, getWord and getBWord, first fetch an entry and then record the search in history
 * as a side effect. fetchBWord and getSentenceAudio read a cached response stored under the
 * request URL before the network, and a good network response is written back under that same URL.
 */
package com.velnozo.dolphindict.business.module

import com.afollestad.ason.Ason
import com.velnozo.dolphindict.Constants
import com.velnozo.dolphindict.MApplication
import com.velnozo.dolphindict.business.dao.obj.DbDictWordBook
import com.velnozo.dolphindict.business.dao.obj.DbDictWordSearchHistory
import com.velnozo.dolphindict.business.objs.Result
import com.velnozo.dolphindict.business.objs.dict.Dict
import com.velnozo.dolphindict.business.objs.net.NetUserSavedWord
import com.velnozo.dolphindict.business.objs.net.NetUserSearchHistory
import com.velnozo.dolphindict.business.objs.ui.Page
import com.velnozo.dolphindict.helper.ThemeHelper
import com.velnozo.dolphindict.utils.G
import com.velnozo.ttodo.model.LiteOrmFactory
import com.litesuits.orm.db.assit.QueryBuilder
import com.litesuits.orm.db.assit.WhereBuilder
import com.litesuits.orm.db.model.ColumnsValue
import com.litesuits.orm.db.model.ConflictAlgorithm
import io.reactivex.Observable
import io.reactivex.functions.BiFunction
import java.net.URLEncoder

/**
 * A singleton, so every caller shares the same helpers, such as doGet, getCached and saveSetting,
 * and the same LiteOrm instance.
 */
object DictModuleWordsImpl : DictModule() {

    /**
     * defer delays the query until subscription, so each subscriber reads the table as it is then.
     * Words marked pending_delete are left out; for start 20 and count 10, limit asks for the 10
     * rows after the first 20.
     */
    override fun getSavedWord(start: Int, count: Int, orderBy: String): Observable<List<String>> = Observable.defer {
        val query = QueryBuilder(DbDictWordBook::class.java)
                .whereNoEquals("status", "pending_delete")
                .limit(start, count)
                .orderBy(orderBy)
        val all = LiteOrmFactory.getLiteOrm().query(query)
        Observable.just(all.map {
            it.word
        })
    }

    /**
     * Unlike getSavedWord, no status is filtered out, so every history row can be returned.
     */
    fun getSearchedWord(start: Int, count: Int, orderBy: String): Observable<List<String>> = Observable.defer {
        val query = QueryBuilder(DbDictWordSearchHistory::class.java)
                .orderBy(orderBy)
                .limit(start, count)
        val all = LiteOrmFactory.getLiteOrm().query(query)
        Observable.just(all.map {
            it.word
        })
    }

    /**
     * This does not call containsWord, so each call adds a new row even when the word is already
     * saved.
     */
    fun saveWord(word: String) {
        val item = DbDictWordBook()
        item.createTime = System.currentTimeMillis()
        item.word = word
        // The lowercase copy is what containsWord and deleteWord match on, so "Apple" and "apple"
        // count as the same word.
        item.wordLow = word.toLowerCase()
        item.status = "pending_insert"
        LiteOrmFactory.getLiteOrm().save(item)
    }

    fun containsWord(word: String): Boolean {
        val query = QueryBuilder(DbDictWordBook::class.java)
                .whereEquals("wordLow", word.toLowerCase())
                .whereAppendAnd()
                .whereNoEquals("status", "pending_delete")
        val all = LiteOrmFactory.getLiteOrm().query(query)
        // A null result from the query is treated like an empty one and gives false.
        return all != null && all.size > 0
    }

    // Marks the word for deletion; the row itself is kept until synced
    fun deleteWord(word: String) {
        // The condition matches every row with that lowercase word, so any duplicate rows are all
        // marked together.
        val where = WhereBuilder(DbDictWordBook::class.java, "wordLow=?", word.toLowerCase())
        val values = ColumnsValue(mapOf(Pair("status", "pending_delete")))
        LiteOrmFactory.getLiteOrm().update(where, values, ConflictAlgorithm.Ignore)
    }


    /**
     * A response that is not OK becomes a thrown exception, so the Observable ends with an error;
     * init turns that error into false.
     */
    fun fetchSavedWordFromNet(): Observable<Boolean> {
        return doGet("${BASE_JSON_URL}userCollection.json")
                .flatMap {
                    Observable.just(G.fromJsonList(it, NetUserSavedWord::class.java))
                }
                .flatMap {
                    if (!it.isOk()) {
                        throw Exception(it.msg)
                    }
                    // Each server item becomes a row marked synced that keeps the server id. The
                    // word!! check throws if the server sends a null word, and that also ends the
                    // stream with an error.
                    LiteOrmFactory.getLiteOrm().save(it.data?.map {
                        DbDictWordBook().apply {
                            this.serverId = it.id
                            this.word = it.word
                            this.createTime = it.createTime
                            this.wordLow = it.word!!.toLowerCase()
                            this.status = "synced"
                        }
                    })

                    Observable.just(true)
                }
    }

    fun fetchSearchHistoryFromNet(): Observable<Boolean> {
        return doGet("${BASE_JSON_URL}userSearchHistory.json")
                .flatMap {
                    Observable.just(G.fromJsonList(it, NetUserSearchHistory::class.java))
                }
                .flatMap {
                    if (!it.isOk()) {
                        throw Exception(it.msg)
                    }
                    LiteOrmFactory.getLiteOrm().save(it.data?.map {
                        DbDictWordSearchHistory().apply {
                            this.serverId = it.id
                            this.word = it.word
                            this.createTime = it.createTime
                            this.updateTime = it.updateTime
                            this.searchTimes = it.searchTimes
                            this.wordLow = it.word!!.toLowerCase()
                            this.status = "synced"
                        }
                    })

                    Observable.just(true)
                }
    }

    /**
     * History is written only when the page has entities. A word seen for the first time gets a
     * row with searchTimes 1. A word seen before is incremented instead, so a third search takes
     * searchTimes from 2 to 3, and the row is marked pending_update.
     */
    fun getWord(word: String): Observable<Page> {
        return fetchWord(word)
                .flatMap {
                    if (it.entities != null) {
                        val query = QueryBuilder(DbDictWordSearchHistory::class.java)
                                .whereEquals("word", word)
                        val histories = LiteOrmFactory.getLiteOrm().query(query)
                        if (histories == null || histories.isEmpty()) {
                            val item = DbDictWordSearchHistory()
                            item.word = word
                            item.wordLow = word.toLowerCase()
                            item.createTime = System.currentTimeMillis()
                            item.updateTime = System.currentTimeMillis()
                            item.searchTimes = 1
                            item.status = "pending_insert"
                            LiteOrmFactory.getLiteOrm().save(item)
                        } else {
                            val history = histories.get(0)
                            history.updateTime = System.currentTimeMillis()
                            history.searchTimes++
                            history.status = "pending_update"
                            LiteOrmFactory.getLiteOrm().update(history)
                        }
                    }
                    Observable.just(it)
                }
    }

    /**
     * Records history in the same way as getWord, but only when the fetched dict passes the su
     * check. Because fetchBWord emits at most one dict, each lookup updates history at most once.
     */
    fun getBWord(word: String): Observable<Dict> {
        return fetchBWord(word)
                .flatMap {
                    if (it.su == 200) {
                        val query = QueryBuilder(DbDictWordSearchHistory::class.java)
                                .whereEquals("word", word)
                        val histories = LiteOrmFactory.getLiteOrm().query(query)
                        if (histories == null || histories.isEmpty()) {
                            val item = DbDictWordSearchHistory()
                            item.word = word
                            item.wordLow = word.toLowerCase()
                            item.createTime = System.currentTimeMillis()
                            item.updateTime = System.currentTimeMillis()
                            item.searchTimes = 1
                            item.status = "pending_insert"
                            LiteOrmFactory.getLiteOrm().save(item)
                        } else {
                            val history = histories.get(0)
                            history.updateTime = System.currentTimeMillis()
                            history.searchTimes++
                            history.status = "pending_update"
                            LiteOrmFactory.getLiteOrm().update(history)
                        }
                    }
                    Observable.just(it)
                }
    }


    /**
     * A code other than 200 ends the stream with an error that carries msg. A missing or null data
     * field gives a Page with only the word set.
     */
    private fun fetchWord(word: String): Observable<Page> {
        return doGet("$BASE_JSON_URL$pageJsonPath?$wordParamKey=${URLEncoder.encode(word)}")
                .flatMap {
                    Observable.just(Ason(it))
                }
                .flatMap {
                    if (it.getInt("code") != 200) {
                        throw Exception(it.getString("msg"))
                    } else if (it.has("data") && it.get<Any>("data") != null) {
                        val page = getGson().fromJson(it.get<Ason>("data").toString(), Page::class.java)
                        // The parsed page is tagged with the queried word, not with a word taken
                        // from the response.
                        page.word = word
                        Observable.just(page)
                    } else {
                        Observable.just(Page(word, null))
                    }
                }
    }

    // Cached response first, then network; the first valid dict wins
    fun fetchBWord(word: String): Observable<Dict> {
        // The one-argument URLEncoder.encode uses the platform default charset. This full URL is
        // also the key for the cache.
        val url = "$BASE_JSON_URL$bDictJsonPath?$wordParamKey=${URLEncoder.encode(word)}"
        val net = doGet(url)
                .doOnNext { if (Result.isOk(it)) saveSetting(url, it) }
        // concat subscribes to the network only after the cached source completes. If the cached
        // copy already yields a dict, firstElement disposes the chain and no request is sent.
        return Observable.concat(getCached(url), net)
                .filter { Result.isOk(it) }
                .flatMap {
                    Observable.just(Ason(it))
                }
                .flatMap {
                    // A code other than 200 or empty data maps to empty rather than an error, so
                    // the next source gets a turn. If neither source yields a dict, the result
                    // completes without a value.
                    if (it.getInt("code") != 200) {
                        Observable.empty<Dict>()
                    } else if (it.has("data") && it.get<Any>("data") != null) {
                        val dict = getGson().fromJson(it.get<Ason>("data").toString(), Dict::class.java)
                        dict.arg = word
                        Observable.just(dict)
                    } else {
                        Observable.empty<Dict>()
                    }
                }.firstElement().toObservable()
    }

    fun getSentenceAudio(text: String): Observable<String?> {
        val url = "${BASE_JSON_URL}getSentenceAudio.json?sentence=${URLEncoder.encode(text)}"
        val net = doGet(url)
                .doOnNext { if (Result.isOk(it)) saveSetting(url, it) }
        // There is no firstElement or filter here, so a cached value and then a network value can
        // both be emitted, one after the other.
        return Observable.concat(getCached(url), net)
                .flatMap {
                    Observable.just(G.fromJson(it, String::class.java))
                }
                .flatMap {
                    Observable.just(it.data)
                }
    }

    /**
     * Brings the logged-in user's word book and search history down from the server; logged out,
     * it completes at once. A failed download leaves the local rows as they are (emits false), so
     * the app still starts offline.
     */
    fun init(): Observable<Boolean> {
        if (!UserModule.isLoggedIn()) {
            return Observable.just(true)
        }
        // zip runs both downloads and emits once. Because each error is mapped to false, a failed
        // history download with a good word-book download gives false and not an error.
        return Observable.zip(fetchSavedWordFromNet().onErrorReturnItem(false),
                fetchSearchHistoryFromNet().onErrorReturnItem(false),
                BiFunction<Boolean, Boolean, Boolean> { saved, history -> saved && history })
    }

    /**
     * Applies the stored settings (night mode) and emits the picked theme.
     */
    fun loadSettings(): Observable<String> {
        // fromCallable runs the night-mode change and the theme lookup at subscription time, on
        // whatever scheduler the subscriber uses.
        return Observable.fromCallable {
            MApplication.instance.applyNightMode()
            ThemeHelper().getPickedTheme()
        }
    }

    /**
     * Every row in both tables is removed, including rows still marked pending, so local changes
     * not yet sent are lost.
     */
    fun clearAll() {
        LiteOrmFactory.getLiteOrm().deleteAll(DbDictWordBook::class.java)
        LiteOrmFactory.getLiteOrm().deleteAll(DbDictWordSearchHistory::class.java)
    }


    /**
     * The getter calls Constants.address on every access instead of storing the result once.
     */
    private val BASE_JSON_URL get() = Constants.address("http://203.0.113.10/dict/")
    private val pageJsonPath = "getPage.json"
    private val bDictJsonPath = "getBDict.json"
    private val homeCoverJsonPath = "getHomeCover.json"
    private val wordParamKey = "word"
}
