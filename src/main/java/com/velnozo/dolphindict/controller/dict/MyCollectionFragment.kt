/*
 * Shows the user's saved words as a paged list. The first page of 50 is fetched when the view is
 * created, on pull-to-refresh and on error-retry, and more pages are appended as the user scrolls
 * to the end. Both kinds of load call getSavedWord with an offset, the page size and sortKey. They
 * run on the io scheduler and deliver on the main thread. The shared isLoading flag makes the
 * paging listener skip while any load is pending. A second scroll listener fades the floating
 * button, which opens WordCardActivity, out and back in.
 */
package com.velnozo.dolphindict.controller.dict

import android.animation.Animator
import android.content.Intent
import android.os.Bundle
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import com.velnozo.dolphindict.R
import com.velnozo.dolphindict.adapter.WordListAdapter
import com.velnozo.dolphindict.business.module.DictModule
import com.velnozo.dolphindict.controller.BaseFragment
import com.velnozo.dolphindict.controller.learn.WordCardActivity
import com.velnozo.dolphindict.obj.Item
import com.velnozo.dolphindict.utils.T
import com.velnozo.dolphindict.view.DividerHelper
import com.velnozo.dolphindict.view.HidingScrollListener
import com.umeng.analytics.MobclickAgent
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.rxkotlin.subscribeBy
import io.reactivex.schedulers.Schedulers
import kotlinx.android.synthetic.main.fragment_my_collection.*

class MyCollectionFragment: BaseFragment() {
    private val adapter = WordListAdapter()
    // Passed unchanged to every query, so appended pages follow the same order as the first page.
    private var sortKey = "wordLow"

    // Set true before each request and false on both success and error; while true, the paging
    // listener returns at once.
    var isLoading = false
    // Row count asked for per request; the first page is also this size.
    val pageSize = 50
    // The loads in flight; they end with the view, so no late result reaches a destroyed one.
    private val disposables = CompositeDisposable()

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_my_collection, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        val layoutManager = LinearLayoutManager(this@MyCollectionFragment.context)
        recycler.layoutManager = layoutManager
        recycler.adapter = adapter
        DividerHelper.addDivider(recycler)

        // loading is nullable, so the overlay calls are skipped when it is absent.
        loading?.showLoading()
        loadData()
        setErrorClick {
            loadData()
        }
        swipe_refresh.setOnRefreshListener {
            loadData()
        }
        float_btn.setOnClickListener {
            val intent = Intent(context, WordCardActivity::class.java)
            startActivity(intent)
        }

        recycler.addOnScrollListener(object : RecyclerView.OnScrollListener() {
            override fun onScrolled(recyclerView: RecyclerView?, dx: Int, dy: Int) {
                super.onScrolled(recyclerView, dx, dy)
                if (isLoading)
                    return
                // Load the next page once the last item becomes visible
                if (layoutManager.findLastVisibleItemPosition() + 1 == recycler.adapter.itemCount) {
                    isLoading = true
                    // The current row count is both the query offset and the insert position, so
                    // with 50 rows the new rows land at index 50 onward. An empty page inserts
                    // nothing, and the next scroll at the end asks again.
                    val skip = recycler.adapter.itemCount
                    val subscribe = DictModule.getWords().getSavedWord(skip, pageSize, sortKey)
                            .observeOn(AndroidSchedulers.mainThread())
                            .subscribeOn(Schedulers.io())
                            .subscribeBy(onNext = { list: List<String> ->
                                isLoading = false
                                adapter.addItems(list.map { Item(0, it) })
                                adapter.notifyItemRangeInserted(skip, list.size)
                            }, onError = {
                                isLoading = false
                                T.showThrowableError(it)
                            })
                    disposables.add(subscribe)
                }
            }
        })

        // Hides the button while the list scrolls one way and brings it back the other way, based
        // on the callbacks the listener fires.
        recycler.addOnScrollListener(object : HidingScrollListener() {
            override fun onHide() {
                val animate = float_btn.animate()
                        .alpha(0f)
                        .scaleX(0f)
                        .scaleY(0f)
                        .setDuration(300L)
                animate
                        .setListener(object: Animator.AnimatorListener {
                            override fun onAnimationStart(animation: Animator?) {

                            }

                            override fun onAnimationRepeat(animation: Animator?) {

                            }

                            // Set only when the fade ends, so the button stays visible while it
                            // shrinks and then stops taking up space and taps.
                            override fun onAnimationEnd(animation: Animator?) {
                                float_btn.visibility = View.GONE
                            }

                            override fun onAnimationCancel(animation: Animator?) {

                            }
                        })
                animate.start()
            }

            override fun onShow() {
                // Made visible before animating, since a GONE view would not show the grow-back.
                float_btn.visibility = View.VISIBLE
                val animate = float_btn.animate()
                        .alpha(1f)
                        .scaleX(1f)
                        .scaleY(1f)
                        .setDuration(300L)
                // The animator keeps its listener between runs, so without clearing it the hide
                // listener would set GONE again at the end of this show animation.
                animate.setListener(null)
                animate.start()
            }
        })
    }

    // Always fetches from offset 0 and replaces the adapter contents, so a refresh or retry drops
    // any pages appended before. Success stops the refresh spinner and shows the
    // collection-specific empty message when no rows came back, or resets the overlay otherwise.
    // Failure stops the spinner and shows the empty overlay with no text.
    fun loadData() {
        // Keeps the paging listener from appending while the whole list is being replaced.
        isLoading = true
        val subscribe = DictModule.getWords().getSavedWord(0, pageSize, sortKey)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribeOn(Schedulers.io())
                .subscribeBy(onNext = { list: List<String> ->
                    isLoading = false
                    swipe_refresh.isRefreshing = false
                    adapter.replaceItems(list.map { Item(0, it) })
                    adapter.notifyDataSetChanged()
                    if (adapter.itemCount == 0) {
                        loading?.showNoData(getString(R.string.load_error_no_data_main_collection), getString(R.string.load_error_no_data_tip_main_collection))
                    } else {
                        loading?.reset()
                    }
                }, onError = {
                    isLoading = false
                    swipe_refresh.isRefreshing = false
                    T.showThrowableError(it)
                    loading?.showNoData(null, null)
                })
        disposables.add(subscribe)
    }

    override fun onPause() {
        super.onPause()
        // Paired with onPageStart in onResume, so each visible period is reported under the same
        // page name.
        MobclickAgent.onPageEnd("CollectionFragment")
    }

    override fun onResume() {
        super.onResume()
        MobclickAgent.onPageStart("CollectionFragment")
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // clear() disposes the pending loads but leaves the composite usable, so a view recreated
        // for this fragment can add new ones.
        disposables.clear()
    }
}
