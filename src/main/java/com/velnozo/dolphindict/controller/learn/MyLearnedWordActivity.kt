/*
 * Lists the words the user has learned, optionally for one book given in the bookIdKey extra,
 * which is read as -1 when absent, fetching 50 at a time. loadWords fetches the first page from
 * offset 0 and replaces the list. The scroll listener fetches the next page at an offset equal to
 * the current row count and appends it. The sortOrder string is shared by both loads, the three
 * sort headers, the menu dialog and the card button. Changing it through a header or the dialog
 * reloads from the first page, and the loading flag stops the scroll listener from starting a
 * request while another is pending.
 */
package com.velnozo.dolphindict.controller.learn

import android.content.Intent
import android.os.Bundle
import android.support.v7.app.AlertDialog
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.view.MenuItem
import com.velnozo.dolphindict.R
import com.velnozo.dolphindict.adapter.WordListOfLearnAdapter
import com.velnozo.dolphindict.business.module.LearnModule
import com.velnozo.dolphindict.controller.BaseActivity
import com.velnozo.dolphindict.obj.Item
import com.velnozo.dolphindict.view.DividerItemDecoration
import io.reactivex.functions.Consumer
import kotlinx.android.synthetic.main.activity_user_learned_word.*

class MyLearnedWordActivity : BaseActivity() {


    // Other screens, such as MyJoinedBookActivity, use bookIdKey to pass the book id in.
    companion object {
        private val KEY_BOOK_ID = "bookId"
        val bookIdKey: String
            get() {
                return KEY_BOOK_ID
            }
    }

    // Passed unchanged to getUserLearnWordList; each value set here is a field name, optionally
    // followed by " desc".
    var sortOrder = "word"
    // Set true before each request and cleared in both the success and the error callbacks; if it
    // stayed true, no further page would load.
    var loading = false
    // Used both for the first page and for each following page.
    val pageSize = 50

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_user_learned_word)
        setSupportActionBar(toolbar)
        showHomeButton()
        supportActionBar?.title = getString(R.string.activity_learn_record)
        val layoutManager = LinearLayoutManager(this)
        recycler.layoutManager = layoutManager
        // An alpha of 50 out of 255 makes the divider faint.
        val divider = resources.getDrawable(R.drawable.divider).apply {
            alpha = 50
        }

        recycler.addItemDecoration(DividerItemDecoration(divider, resources.getDimensionPixelSize(R.dimen.divider_height)))
        recycler.adapter = WordListOfLearnAdapter()
        loadWords()

        // Load the next page once the last item becomes visible
        recycler.addOnScrollListener(object : RecyclerView.OnScrollListener() {
            override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
                super.onScrolled(recyclerView, dx, dy)
                // Example: with 50 rows, a last visible position of 49 plus 1 equals 50, so the
                // next page is requested at offset 50.
                if (!loading && layoutManager.findLastVisibleItemPosition() + 1 == recycler.adapter.itemCount) {
                    loading = true
                    // Captured before the request, so the inserted range starts at the old end;
                    // for example, 30 new rows give notifyItemRangeInserted(50, 30).
                    val itemCount = recycler.adapter.itemCount
                    LearnModule.getUserLearnWordList(itemCount, pageSize, sortOrder, intent.getIntExtra(bookIdKey, -1))
                            .subscribe(Consumer {
                                loading = false
                                clearLoading()
                                val adapter = recycler.adapter as WordListOfLearnAdapter
                                // Each word is wrapped in an Item with 0 as the first argument,
                                // the same as in loadWords.
                                adapter.addItems(it.data.map {
                                    Item(0, it)
                                })
                                adapter.notifyItemRangeInserted(itemCount, adapter.itemCount - itemCount)
                            }, Consumer {
                                loading = false
                                it.printStackTrace()
                                error()
                            })
                }
            }
        })

        // Each header clears all three arrows, then marks its own. If the order is "word", a click
        // sets "word desc" with a down arrow; from any other order, the click sets ascending
        // "word".
        layout_sort_name.setOnClickListener {
            text_sort_name.setVectorDrawableRight(R.drawable.empty)
            text_sort_time.setVectorDrawableRight(R.drawable.empty)
            text_sort_weight.setVectorDrawableRight(R.drawable.empty)
            if (sortOrder == "word") {
                text_sort_name.setVectorDrawableRight(R.drawable.ic_arrow_drop_down_black_24dp)
                sortOrder = "word desc"
            } else {
                text_sort_name.setVectorDrawableRight(R.drawable.ic_arrow_drop_up_black_24dp)
                sortOrder = "word"
            }
            loadWords()
        }
        // Sorts ascending by updateTime unless the current order is exactly "updateTime", in which
        // case it switches to descending.
        layout_sort_time.setOnClickListener {
            text_sort_name.setVectorDrawableRight(R.drawable.empty)
            text_sort_time.setVectorDrawableRight(R.drawable.empty)
            text_sort_weight.setVectorDrawableRight(R.drawable.empty)

            if (sortOrder == "updateTime") {
                text_sort_time.setVectorDrawableRight(R.drawable.ic_arrow_drop_down_black_24dp)
                sortOrder = "updateTime desc"
            } else {
                text_sort_time.setVectorDrawableRight(R.drawable.ic_arrow_drop_up_black_24dp)
                sortOrder = "updateTime"
            }
            loadWords()
        }
        // Toggles the other way round from the other headers: from any order other than "weight
        // desc", the first click sorts heaviest first.
        layout_sort_weight.setOnClickListener {
            text_sort_name.setVectorDrawableRight(R.drawable.empty)
            text_sort_time.setVectorDrawableRight(R.drawable.empty)
            text_sort_weight.setVectorDrawableRight(R.drawable.empty)

            if (sortOrder == "weight desc") {
                text_sort_weight.setVectorDrawableRight(R.drawable.ic_arrow_drop_up_black_24dp)
                sortOrder = "weight"
            } else {
                text_sort_weight.setVectorDrawableRight(R.drawable.ic_arrow_drop_down_black_24dp)
                sortOrder = "weight desc"
            }
            loadWords()
        }
        // Opens the card screen on the learned-word source instead of another data source.
        float_btn.setOnClickListener {
            startActivity(Intent(this@MyLearnedWordActivity, WordCardActivity::class.java).apply {
                putExtra(WordCardActivity.dataSourceKey(), WordCardActivity.learnedKey())
                // The card screen receives the same order string and book so it walks the words
                // shown here, in the same order.
                putExtra(WordCardActivity.orderKey(), sortOrder)
                // Forwards -1 when this screen itself received no book id.
                putExtra(bookIdKey, intent.getIntExtra(bookIdKey, -1))
            })
        }

    }

    // Called from onCreate and after every sort change; clearLoading runs before noData, so an
    // empty result ends in the empty state.
    fun loadWords() {
        showLoading()
        loading = true
        LearnModule.getUserLearnWordList(0, pageSize, sortOrder, intent.getIntExtra(bookIdKey, -1))
                .subscribe(Consumer {
                    loading = false
                    clearLoading()
                    val adapter = recycler.adapter as WordListOfLearnAdapter
                    // replaceItems replaces the list, so a new sort order always starts from offset 0
                    // instead of mixing with the old pages.
                    adapter.replaceItems(it.data.map {
                        Item(0, it)
                    })
                    adapter.notifyDataSetChanged()
                    if (adapter.itemCount == 0) {
                        noData()
                    }
                }, Consumer {
                    loading = false
                    it.printStackTrace()
                    error()
                })
    }

    // Each dialog index maps to one order string, and the header arrows are left as they were; an
    // index outside 0 to 4 leaves sortOrder unchanged but still reloads.
    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            R.id.action_sort -> {
                AlertDialog.Builder(this)
                        .setItems(resources.getStringArray(R.array.sort_by), { dialog, i ->
                            when (i) {
                                0 -> sortOrder = "word"
                                1 -> sortOrder = "updateTime"
                                2 -> sortOrder = "updateTime desc"
                                3 -> sortOrder = "weight desc"
                                4 -> sortOrder = "weight"
                            }
                            loadWords()
                        })
                        .show()
                return true
            }
            else -> return super.onOptionsItemSelected(item)
        }
    }

}
