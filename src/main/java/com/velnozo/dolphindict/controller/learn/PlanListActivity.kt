/*
 * Shows training books grouped by type as a vertical list of rows, each row holding a horizontal,
 * snapping list of that type's books. onCreate installs MyAdapter and then calls reloadPlans.
 * reloadPlans fetches every book through LearnModule, groups the books into BookType rows sorted
 * by typeIndex and hands those rows to MyAdapter. Each bound row gets its own SubAdapter; tapping
 * "more" opens PlanTypedListActivity, and tapping a book opens PlanDetailActivity with a
 * shared-element transition. A JoinedStateChanged event reloads everything, and onDestroy
 * unregisters from EventBus and clears the pending subscriptions.
 */
package com.velnozo.dolphindict.controller.learn

import android.app.ActivityOptions
import android.content.Intent
import android.os.Bundle
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.LinearSnapHelper
import android.support.v7.widget.RecyclerView
import android.util.Pair
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import com.bumptech.glide.Glide
import com.github.siyamed.shapeimageview.RoundedImageView
import com.velnozo.dolphindict.R
import com.velnozo.dolphindict.business.module.LearnModule
import com.velnozo.dolphindict.business.objs.Result
import com.velnozo.dolphindict.business.objs.common.TrainNewBook
import com.velnozo.dolphindict.controller.BaseActivity
import com.velnozo.dolphindict.event.JoinedStateChanged
import com.velnozo.dolphindict.utils.DefaultViewHolder
import com.velnozo.dolphindict.utils.T
import com.velnozo.dolphindict.view.ListSpacingDecoration

import io.reactivex.disposables.CompositeDisposable
import kotlinx.android.synthetic.main.activity_plan_list.*

import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

class PlanListActivity : BaseActivity() {
    /**
     * Collects the subscription that each reloadPlans call creates, so onDestroy can drop any
     * callback still pending.
     */
    private val disposables = CompositeDisposable()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_plan_list)
        setSupportActionBar(toolbar)
        showHomeButton()
        toolbar?.title = title
        val manager = LinearLayoutManager(this)
        recycler.layoutManager = manager
        // The adapter must be set before reloadPlans runs, because its success callback casts
        // recycler.adapter to MyAdapter.
        recycler.adapter = MyAdapter()
        recycler.addItemDecoration(ListSpacingDecoration(this, R.dimen.dimen_8dp))
        reloadPlans()
        EventBus.getDefault().register(this)
    }

    fun reloadPlans() {
        showLoading()
        LearnModule.getAllTrainBookList().subscribe({ result: Result<List<TrainNewBook>> ->
            if (result.isOk) {
                val myAdapter: MyAdapter = recycler.adapter as MyAdapter
                // The key joins typeId, typeName and typeIndex, so books share a row only when all
                // three match; two books with typeId 3 but typeIndex 1 and 2 land in separate
                // rows.
                val map = result.data.groupBy { book ->
                    "${book.typeId},${book.typeName},${book.typeIndex}"
                }
                // Each key is parsed back into a row: ids[0] is typeId and the last part is
                // typeIndex. map[it] cannot be null because the keys come from the same map, and
                // sortedBy keeps the first-seen order among rows with equal typeIndex.
                val types = map.keys.map {
                    val ids = it.split(",")
                    // The name is everything between the first and the last comma, so a typeName
                    // containing a comma stays whole: "3,Exam,Prep,2" yields typeName "Exam,Prep".
                    BookType(ids[0].toInt(), it.substringAfter(",").substringBeforeLast(","), ids.last().toInt(), map[it]!!)
                }.sortedBy { it.typeIndex }
                myAdapter.setBookTypes(types)
                myAdapter.notifyDataSetChanged()
                clearLoading()
            } else {
                // On a failed result the message is shown and error() switches the screen state;
                // clearLoading is reached only on success.
                T.showError(result.msg)
                error()
            }
        }) { throwable: Throwable ->
            error()
            throwable.printStackTrace()
        }.also { disposables.add(it) }
    }

    /**
     * Delivered on the main thread, so reloadPlans may touch the views and the adapter directly.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onMessage(joinedStateChanged: JoinedStateChanged) {
        reloadPlans()
    }

    override fun onDestroy() {
        super.onDestroy()
        EventBus.getDefault().unregister(this)
        // Disposes every collected subscription, so a load that finishes after destroy no longer
        // reaches the recycler.
        disposables.clear()
    }

    inner class MyAdapter : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
        /**
         * One entry per outer row, indexed by adapter position.
         */
        private val bookTypes = ArrayList<BookType>()

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
            return createParentViewHolder(parent, viewType)
        }

        override fun getItemCount(): Int {
            return bookTypes.size
        }

        override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
            bindBookType(holder as DefaultViewHolder, position)
        }

        fun setBookTypes(bookTypes: List<BookType>) {
            // The list is replaced as a whole; the caller must call notifyDataSetChanged
            // afterwards, as reloadPlans does.
            this.bookTypes.clear()
            this.bookTypes.addAll(bookTypes)
        }

        /**
         * Every bind builds a new SubAdapter and layout manager, so a recycled row view drops the
         * previous type's books and starts from its first item.
         */
        fun bindBookType(holder: DefaultViewHolder, position: Int) {
            val bookType = bookTypes[position]
            holder.itemView.findViewById<TextView>(R.id.text_type)!!.text = bookType.typeName
            // bind recycler
            val recyclerParent = holder.itemView.findViewById<RecyclerView>(R.id.recycler_parent)!!
            val subAdapter = SubAdapter()
            subAdapter.setBooks(bookType.data)
            recyclerParent.layoutManager = LinearLayoutManager(holder.itemView.context, LinearLayoutManager.HORIZONTAL, false)
            recyclerParent.adapter = subAdapter
            // The listener is set again on each bind and captures this row's bookType, so a reused
            // view opens the type it now shows.
            holder.itemView.findViewById<TextView>(R.id.text_more)!!.setOnClickListener {
                startActivity(Intent(this@PlanListActivity, PlanTypedListActivity::class.java)
                        .putExtra(PlanTypedListActivity.intentTypeKey, bookType.typeId)
                        .putExtra(PlanTypedListActivity.intentNameKey, bookType.typeName))
            }
        }

        /**
         * The snap helper is attached here, once per inflated view, and not in bindBookType,
         * because attaching a SnapHelper to a RecyclerView that already has a fling listener
         * throws IllegalStateException.
         */
        fun createParentViewHolder(parent: ViewGroup, viewType: Int): DefaultViewHolder {
            val view = LayoutInflater.from(parent.context).inflate(R.layout.item_plan_list_parent, parent, false)
            // snap the horizontal recycler to its items
            LinearSnapHelper().attachToRecyclerView(view.findViewById(R.id.recycler_parent))
            return DefaultViewHolder(view)
        }
    }

    inner class SubAdapter : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
        private val books = ArrayList<TrainNewBook>()

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
            return createBookViewHolder(parent, viewType)
        }

        override fun getItemCount(): Int {
            return books.size
        }

        fun setBooks(bs: List<TrainNewBook>) {
            books.clear()
            books.addAll(bs)
        }

        override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
            bindBook(holder as DefaultViewHolder, position)
        }

        fun createBookViewHolder(parent: ViewGroup, viewType: Int): DefaultViewHolder {
            val view = LayoutInflater.from(parent.context).inflate(R.layout.item_plan_list_new, parent, false)
            return DefaultViewHolder(view)
        }

        fun bindBook(holder: DefaultViewHolder, position: Int) {
            val trainNewBook = books[position]
            val itemView = holder.itemView
            itemView.findViewById<TextView>(R.id.text_title)!!.text = trainNewBook.name
            itemView.findViewById<TextView>(R.id.text_star)!!.text = trainNewBook.levelStr
            // A product of price and priceOff that is zero or below shows the free label; for
            // example, price 30 with priceOff 0 is free. Otherwise the "{0}" in the fee string is
            // replaced with finalPrice.
            itemView.findViewById<TextView>(R.id.text_price)!!.text =
                    if (trainNewBook.price * trainNewBook.priceOff <= 0) itemView.context.getText(R.string.price_free)
                    else itemView.context.getText(R.string.price_fee).toString().replace("{0}", trainNewBook.finalPrice)

            // The placeholder is shown both while the cover loads and when loading fails.
            Glide.with(itemView.context)
                    .load(trainNewBook.cover)
                    .centerCrop()
                    .placeholder(R.drawable.placeholder)
                    .error(R.drawable.placeholder)
                    .into(itemView.findViewById<RoundedImageView>(R.id.image_cover))
            itemView.setOnClickListener { v: View ->
                // 动画
                val intent = Intent(v.context, PlanDetailActivity::class.java)
                PlanDetailActivity.putBookExtras(intent,trainNewBook)
                // Pairs the title and cover views with the transition names text_title and
                // image_cover for the scene transition from this activity.
                val pairs = arrayOf(Pair.create<View, String>(itemView.findViewById<TextView>(R.id.text_title), "text_title"),
                        Pair.create<View, String>(itemView.findViewById<RoundedImageView>(R.id.image_cover), "image_cover"))
                itemView.context.startActivity(intent,
                        ActivityOptions.makeSceneTransitionAnimation(this@PlanListActivity, *pairs).toBundle())
            }
        }
    }

    /**
     * One outer row. typeId and typeName go to PlanTypedListActivity on "more", typeIndex orders
     * the rows, and data holds the row's books.
     */
    data class BookType(val typeId: Int, val typeName: String, val typeIndex: Int, val data: List<TrainNewBook>)
}
