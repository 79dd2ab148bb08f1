/*
 * Lists the words the user has searched, 20 per request, through getSearchedWord with an offset
 * and sortKey. The first page is fetched in onCreate through loadData. Later pages come from
 * onLoadMore of the endless scroll listener, which appends them. Queries run on the io scheduler
 * and results arrive on the main thread. All subscriptions are cleared in onDestroy, and the
 * floating button opens WordCardActivity for the searched words.
 */
package com.velnozo.dolphindict.controller.dict

import android.content.Intent
import android.os.Bundle
import android.support.v7.widget.LinearLayoutManager
import com.velnozo.dolphindict.R
import com.velnozo.dolphindict.adapter.WordListAdapter
import com.velnozo.dolphindict.business.module.DictModule
import com.velnozo.dolphindict.controller.BaseActivity
import com.velnozo.dolphindict.controller.learn.WordCardActivity
import com.velnozo.dolphindict.helper.EndlessRecyclerViewScrollListener
import com.velnozo.dolphindict.obj.Item
import com.velnozo.dolphindict.utils.T
import com.velnozo.dolphindict.view.DividerItemDecoration
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.rxkotlin.subscribeBy
import io.reactivex.schedulers.Schedulers
import kotlinx.android.synthetic.main.activity_word_book_list.*

class WordSearchedHistoryActivity: BaseActivity() {
    private val adapter = WordListAdapter()
    // Passed unchanged to every query, so appended pages keep the first page's order.
    private var sortKey = "wordLow"
    private val disposables = CompositeDisposable()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_word_book_list)
        setSupportActionBar(toolbar)
        showHomeButton()

        val layoutManager = LinearLayoutManager(this)
        recycler.layoutManager = layoutManager
        recycler.adapter = adapter
        // The divider drawable's alpha is set to 50 of 255 before it is handed over, so the line
        // is drawn faint.
        recycler.addItemDecoration(DividerItemDecoration(resources.getDrawable(R.drawable.divider).apply { alpha = 50 },resources.getDimensionPixelSize(R.dimen.divider_height)))
        showLoading()
        loadData()

        recycler.addOnScrollListener(object : EndlessRecyclerViewScrollListener(layoutManager) {
            override fun onLoadMore(page: Int, totalItemsCount: Int) {
                // totalItemsCount is both the offset and the insert position. Example: with 20
                // rows loaded, the query starts at 20 and the new rows are inserted from index 20.
                // There is no in-flight flag here, so repeated calls depend on when the listener
                // fires onLoadMore.
                val subscribe = DictModule.getWords().getSearchedWord(totalItemsCount, 20, sortKey)
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribeOn(Schedulers.io())
                        .subscribeBy(onNext = { list: List<String> ->
                            adapter.addItems(list.map { Item(0, it) })
                            adapter.notifyItemRangeInserted(totalItemsCount, list.size)
                        }, onError = {
                            T.showThrowableError(it)
                        })
                disposables.add(subscribe)
            }
        })

        float_btn.setOnClickListener {
            val intent = Intent(this, WordCardActivity::class.java)
            // Passes the searched-key value under the data-source key, so the card screen is told
            // to use the searched words rather than its default source.
            intent.putExtra(WordCardActivity.dataSourceKey(), WordCardActivity.searchedKey())
            startActivity(intent)
        }
    }

    // Fetches from offset 0 and replaces everything shown. An empty result calls noData, a
    // non-empty one calls clearLoading, and a failure shows the error and calls error().
    fun loadData() {
        val subscribe = DictModule.getWords().getSearchedWord(0, 20, sortKey)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribeOn(Schedulers.io())
                .subscribeBy(onNext = { list: List<String> ->
                    adapter.replaceItems(list.map { Item(0, it) })
                    adapter.notifyDataSetChanged()
                    if (adapter.itemCount == 0) {
                        noData()
                    } else {
                        clearLoading()
                    }
                }, onError = {
                    T.showThrowableError(it)
                    error()
                })
        disposables.add(subscribe)
    }

    override fun onDestroy() {
        super.onDestroy()
        // Disposes any query still pending so no result is delivered to the finished activity.
        disposables.clear()
    }
}
