/*
 * Shows the training books the user has joined and opens the learned-word list for the one tapped.
 * onCreate sets up the toolbar and the recycler with its inner adapter and divider, then calls
 * loadBooks. loadBooks shows the loading state and subscribes to the joined-book list. On success
 * it fills the adapter and switches to the empty or ready state; on failure it switches to the
 * error state. Tapping a row starts MyLearnedWordActivity with that book's id under bookIdKey.
 */
package com.velnozo.dolphindict.controller.learn

import android.content.Intent
import android.os.Bundle
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.ViewGroup
import android.widget.RatingBar
import android.widget.TextView
import com.velnozo.dolphindict.R
import com.velnozo.dolphindict.business.module.LearnModule
import com.velnozo.dolphindict.business.objs.common.TrainNewBook
import com.velnozo.dolphindict.controller.BaseActivity
import com.velnozo.dolphindict.utils.DefaultViewHolder
import com.velnozo.dolphindict.utils.T
import com.velnozo.dolphindict.view.DividerHelper
import io.reactivex.functions.Consumer
import kotlinx.android.synthetic.main.activity_my_joined_book.*

class MyJoinedBookActivity : BaseActivity() {
    // Keeps its own copy of the books; each row shows a book's name, description and level.
    inner class MyAdapter : RecyclerView.Adapter<DefaultViewHolder>() {

        private val books = ArrayList<TrainNewBook>()

        /**
         * Replaces the whole list rather than appending, so loading again never duplicates rows;
         * it does not notify, so the caller must call notifyDataSetChanged afterward, as loadBooks
         * does.
         */
        fun setBooks(books: List<TrainNewBook>) {
            this.books.clear()
            this.books.addAll(books)
        }

        override fun getItemCount(): Int {
            return books.size
        }

        override fun onBindViewHolder(holder: DefaultViewHolder, position: Int) {
            bindItem(holder, position)
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): DefaultViewHolder {
            return inflateHolder(parent, viewType)
        }

        /**
         * The !! calls make a view missing from item_joined_plan throw while binding; a level of 3
         * sets the rating to 3.0, and the listener is set on every bind so a recycled row opens
         * the book it now shows.
         */
        fun bindItem(holder: DefaultViewHolder, i: Int) {
            val book = books[i]
            val item = holder.itemView
            item.findViewById<TextView>(R.id.text_title)!!.text = book.name
            item.findViewById<TextView>(R.id.text_desc)!!.text = book.desc
            item.findViewById<RatingBar>(R.id.rating_bar)!!.rating = book.level.toFloat()
            item.setOnClickListener {
                item.context.startActivity(Intent(it.context, MyLearnedWordActivity::class.java).apply {
                    putExtra(MyLearnedWordActivity.bookIdKey, book.id)
                })
            }
        }

        /**
         * Inflated without attaching, because RecyclerView attaches the view itself; the view type
         * is ignored, so every row uses the same layout.
         */
        fun inflateHolder(parent: ViewGroup, i: Int): DefaultViewHolder {
            val view = LayoutInflater.from(parent.context).inflate(R.layout.item_joined_plan, parent, false)
            return DefaultViewHolder(view)
        }


    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_my_joined_book)
        setSupportActionBar(toolbar)
        showHomeButton()
        supportActionBar?.title = getString(R.string.activity_my_joined_plan)

        recycler.layoutManager = LinearLayoutManager(this)
        // loadBooks reaches this adapter by casting recycler.adapter, so it must stay a MyAdapter.
        recycler.adapter = MyAdapter()
        DividerHelper.addDivider(recycler)
        loadBooks()
    }

    fun loadBooks() {
        showLoading()
        // The first Consumer gets the result, the second a stream error; a result with isOk false
        // shows its msg and the error state.
        LearnModule.getJoinedTrainBookList()
                .subscribe(Consumer {
                    if (it.isOk) {
                        val adapter = recycler.adapter as MyAdapter
                        adapter.setBooks(it.data)
                        adapter.notifyDataSetChanged()
                        // Read after setBooks, so an empty list from a successful call shows
                        // noData instead of an empty screen.
                        if (adapter.itemCount == 0) {
                            noData()
                        } else {
                            clearLoading()
                        }
                    } else {
                        T.showError(it.msg)
                        error()
                    }
                }, Consumer {
                    error()
                    it.printStackTrace()
                })

    }

}
