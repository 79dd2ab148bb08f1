/*
 * Wraps the training endpoints (next question, answer submission, book join/quit, book lists,
 * daily statistics and word lists) as RxJava Observables that turn response strings into typed
 * objects through JsonUtils. Reads go through doGet with query parameters chained by nested
 * appendQueryParam calls, and writes post a string map serialized to JSON with the JSON media
 * type. Four of the reads put a stored copy ahead of the network response and save successful
 * responses under the full URL, so a subscriber may receive two emissions. Some methods unwrap the
 * payload while others hand back the whole Result.
 */
package com.velnozo.dolphindict.business.module

import com.velnozo.dolphindict.Constants
import com.velnozo.dolphindict.business.http.NetHelper
import com.velnozo.dolphindict.business.objs.Result
import com.velnozo.dolphindict.business.objs.common.TrainNewBook
import com.velnozo.dolphindict.business.objs.common.TrainNewUserLearnWithWord
import com.velnozo.dolphindict.business.objs.common.TrainNewWord
import com.velnozo.dolphindict.business.objs.common.TrainTodayInfo
import com.velnozo.dolphindict.business.objs.net.NetLearnWord
import com.velnozo.dolphindict.utils.JsonUtils
import io.reactivex.Observable
import io.reactivex.exceptions.Exceptions
import okhttp3.RequestBody
import java.util.HashMap

object LearnModule : BaseModule() {

    /**
     * As a getter, this calls Constants.address on every access instead of computing the base
     * once.
     */
    private val baseUrl get() = Constants.address("http://203.0.113.10/train/")

    fun getNextWord(bookId: Int, orderBy: String): Observable<NetLearnWord> {
        return doGet(appendQueryParam(appendQueryParam("${baseUrl}getNextQuestion.json", "bookId", bookId), "orderBy",orderBy))
                .flatMap {
                    Observable.just(JsonUtils.fromJson(it, NetLearnWord::class.java))
                }
                .flatMap {
                    // Emits only the parsed response's data field, so callers get the payload
                    // rather than a Result wrapper.
                    Observable.just(it.data)
                }
    }


    /**
     * Every value is sent as a JSON string, for example bookId 3 and correct 1 become "bookId":"3"
     * and "correct":"1"; skip defaults to 0, and HashMap gives no fixed key order.
     */
    fun submitAnswer(word: String , bookId:Int , recordId: Int , correct: Int, answer: String, skip: Int = 0): Observable<Result<String>> {
        val url = "${baseUrl}submitAnswer.json"
        val requestParams = java.util.HashMap<String, String>()
        requestParams["word"] = word
        requestParams["bookId"] = bookId.toString()
        requestParams["recordId"] = recordId.toString()
        requestParams["correct"] = correct.toString()
        requestParams["answer"] = answer
        requestParams["skip"] = skip.toString()
        val requestBody = RequestBody.create(NetHelper.getJsonMediaType(), getGson().toJson(requestParams))
        return doPost(url, requestBody)
                .flatMap {
                    Observable.just(JsonUtils.fromJson(it, String::class.java))
                }
    }

    fun getJoinedTrainBookList(): Observable<Result<List<TrainNewBook>>> {
        val url = "${baseUrl}getJoinedTrainBookList.json"
        // Successful network responses are stored so the cached copy can be emitted first next time
        val net = doGet(url).doOnNext {
            if (Result.isOk(it))
                saveSetting(url, it)
        }
        // concat subscribes to the network source only after getCached completes, so a cache
        // source that never completes would keep the request from starting.
        return Observable.concat(getCached(url), net)
                .flatMap {
                    Observable.just(JsonUtils.fromJsonList(it, TrainNewBook::class.java))
                }
    }

    fun getAllTrainBookList(typeId: Int = -1): Observable<Result<List<TrainNewBook>>> {
        // The parameter is appended to the relative path before the base is prefixed, and typeId
        // is always sent (default -1), so each type id gets its own cache key.
        val url = baseUrl + appendQueryParam("getTrainBookList.json", "typeId", typeId)
        val net = doGet(url).doOnNext {
            if (Result.isOk(it))
                saveSetting(url, it)
        }
        return Observable.concat(getCached(url), net)
                .flatMap {
                    Observable.just(JsonUtils.fromJsonList(it, TrainNewBook::class.java))
                }
    }

    fun joinTrainBook(bookId: Int): Observable<Result<Any>> {
        val url = "${baseUrl}joinTrainBook.json"
        val requestParams = HashMap<String, String>()
        requestParams["bookId"] = bookId.toString()
        val requestBody = RequestBody.create(NetHelper.getJsonMediaType(), getGson().toJson(requestParams))
        return doPost(url, requestBody)
                .flatMap {
                    Observable.just(JsonUtils.fromJson(it, Any::class.java))
                }
                .flatMap {
                    Observable.just(it)
                }
    }

    fun quitTrainBook(bookId: Int): Observable<TrainNewBook> {
        val url = "${baseUrl}quitTrainBook.json"
        val requestParams = HashMap<String, String>()
        requestParams["bookId"] = bookId.toString()
        val requestBody = RequestBody.create(NetHelper.getJsonMediaType(), getGson().toJson(requestParams))
        return doPost(url, requestBody)
                .flatMap {
                    Observable.just(JsonUtils.fromJson(it, TrainNewBook::class.java))
                }
                .flatMap {
                    // Exceptions.propagate wraps this checked Exception in a RuntimeException and
                    // throws it; inside flatMap that ends the stream with onError, so a failed
                    // quit never reaches the data emission below.
                    if (!it.isOk()) {
                        Exceptions.propagate(Exception(it.msg))
                    }
                    Observable.just(it.data)
                }
    }

    fun getTodayTrainInfo(): Observable<Result<TrainTodayInfo>> {
        val url = "${baseUrl}getTodayInfo.json"
        val net = doGet(url).doOnNext {
            if (Result.isOk(it))
                saveSetting(url, it)
        }
        return Observable.concat(getCached(url), net)
                .flatMap {
                    Observable.just(JsonUtils.fromJson(it, TrainTodayInfo::class.java))
                }
    }

    fun getAllDateInfo(): Observable<Result<List<TrainTodayInfo>>> {
        val url = "${baseUrl}getAllDaysInfo.json"
        val net = doGet(url).doOnNext {
            if (Result.isOk(it))
                saveSetting(url, it)
        }
        return Observable.concat(getCached(url), net)
                .flatMap {
                    Observable.just(JsonUtils.fromJsonList(it, TrainTodayInfo::class.java))
                }
    }

    /**
     * Not cached: each page is fetched fresh, with offset and limit passed through unchanged.
     */
    fun getTrainBookWordList(bookId: Int, offset: Int, limit: Int): Observable<Result<List<TrainNewWord>>> {
        val url = appendQueryParam(appendQueryParam(appendQueryParam("${baseUrl}getBookWordList.json",
                "bookId", bookId),
                "offset", offset),
                "limit", limit)
        return doGet(url)
                .flatMap {
                    Observable.just(JsonUtils.fromJsonList(it, TrainNewWord::class.java))
                }
    }


    /** With a bookId, only the words learned in that book; without, all learned words. */
    fun getUserLearnWordList(
            offset: Int, limit: Int, order: String, bookId: Int = -1
    ): Observable<Result<List<TrainNewUserLearnWithWord>>> {
        // bookId is appended only when greater than 0, so the default -1 and also 0 both request
        // all learned words, while bookId 7 adds bookId=7 after the order parameter.
        val url = appendQueryParam(appendQueryParam(appendQueryParam("${baseUrl}getLearnedWordList.json",
                "offset", offset),
                "limit", limit),
                "order", order).let { if (bookId > 0) appendQueryParam(it, "bookId", bookId) else it }
        return doGet(url)
                .flatMap {
                    Observable.just(JsonUtils.fromJsonList(it, TrainNewUserLearnWithWord::class.java))
                }
    }
}
