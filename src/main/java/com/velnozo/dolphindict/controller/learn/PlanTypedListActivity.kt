/*
 * Shows the training books of one type, chosen by the launching intent's extras, in a six-column
 * grid where each book sets its own cell width. reloadPlans fetches the list through LearnModule,
 * copies it into the inner adapter and redraws the grid. It runs once in onCreate and again on
 * every JoinedStateChanged event. The activity stays registered with EventBus from onCreate until
 * onDestroy to receive those events. Tapping a card opens PlanDetailActivity with a shared-element
 * transition.
 */
package com.velnozo.dolphindict.controller.learn

import android.app.ActivityOptions
import android.content.Intent
import android.os.Bundle
import android.support.v7.widget.GridLayoutManager
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import com.bumptech.glide.Glide
import com.velnozo.dolphindict.R
import com.velnozo.dolphindict.business.module.LearnModule
import com.velnozo.dolphindict.business.objs.common.TrainNewBook
import com.velnozo.dolphindict.controller.BaseActivity
import com.velnozo.dolphindict.event.JoinedStateChanged
import com.velnozo.dolphindict.utils.DefaultViewHolder
import com.velnozo.dolphindict.utils.T
import com.velnozo.dolphindict.view.ListSpacingDecoration

import kotlinx.android.synthetic.main.activity_plan_typed_list.*
import kotlinx.android.synthetic.main.item_plan_typed_list.view.*

import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

class PlanTypedListActivity: BaseActivity() {
    companion object {
        /**
         * Keys for the launching intent's extras: the name becomes the screen title and the type
         * selects which books are loaded.
         */
        val intentNameKey = "INTENT_NAME"
        val intentTypeKey = "INTENT_TYPE"
    }

    /**
     * Read once, on first use. An intent without the type extra yields -1, which is passed to the
     * loader unchanged.
     */
    val typeId by lazy {
        intent.getIntExtra(intentTypeKey, -1)
    }
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_plan_typed_list)
        setSupportActionBar(toolbar)
        showHomeButton()
        title = intent.getStringExtra(intentNameKey)


        // Each row has 6 span units. A book with span 6 fills a row, span 3 puts two books in a
        // row, and span 2 puts three.
        val layoutManager = GridLayoutManager(this, 6)
        layoutManager.spanSizeLookup = object: GridLayoutManager.SpanSizeLookup() {
            override fun getSpanSize(position: Int): Int {
                // The lookup reads the adapter's items during layout, so they must stay in step
                // with what the adapter reported to the grid.
                val adapter = recycler.adapter as MyAdapter
                return adapter.items[position].span
            }
        }
        recycler.layoutManager = layoutManager
        recycler.adapter = MyAdapter()
        recycler.addItemDecoration(ListSpacingDecoration(this, R.dimen.dimen_8dp))

        reloadPlans()

        // 注册到EventBus
        EventBus.getDefault().register(this)
    }

    /**
     * Each call replaces the whole list. On a failed response or a thrown error, setItems is never
     * reached, so the items already shown stay in place.
     */
    fun reloadPlans() {
        showLoading()
        LearnModule.getAllTrainBookList(typeId).subscribe({
            if (it.isOk) {
                (recycler.adapter as MyAdapter).setItems(it.data)
                // setItems only changes the backing list, so this full refresh is what makes the
                // grid redraw.
                recycler.adapter.notifyDataSetChanged()
                clearLoading()
            } else {
                T.showError(it.msg)
                error()
            }
        }, {
            error()
            it.printStackTrace()
        })
    }


    // 监听消息
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onMessage(joinedStateChanged: JoinedStateChanged) {
        // Runs on the main thread, so the reload can touch the adapter and views directly.
        reloadPlans()
    }

    override fun onDestroy() {
        super.onDestroy()
        // 注销到EventBus
        EventBus.getDefault().unregister(this)
    }

    inner class MyAdapter: RecyclerView.Adapter<RecyclerView.ViewHolder>() {
        val items = arrayListOf<TrainNewBook>()

        override fun onBindViewHolder(holder: RecyclerView.ViewHolder?, position: Int) {
            bindItem(holder as DefaultViewHolder, position)
        }

        override fun onCreateViewHolder(parent: ViewGroup?, viewType: Int): RecyclerView.ViewHolder {
            return createItemViewHolder(parent as ViewGroup, viewType)
        }

        /**
         * Clearing first makes repeated loads replace the list rather than append to it. The
         * caller must notify the adapter afterwards.
         */
        fun setItems(list: List<TrainNewBook>) {
            this.items.clear()
            this.items.addAll(list)
        }

        fun bindItem(holder : DefaultViewHolder, position: Int) {
            val item = items[position]
            val itemView = holder.itemView
            Glide.with(itemView.context)
                    .load(item.cover)
                    .placeholder(R.drawable.placeholder)
                    .error(R.drawable.placeholder)
                    .into(itemView.image_cover)

            itemView.text_title.text = item.name
            itemView.text_desc.text = item.desc
            itemView.rating_bar.rating = item.level.toFloat()
            // A non-positive effective price is shown as free
            itemView.text_price.text = if (item.price*item.priceOff <= 0) {
                // For example, a price of 20 with priceOff 0 gives 0 and shows the free text. A
                // positive product shows the fee string with {0} replaced by finalPrice.
                getText(R.string.price_free)
            } else {
                getText(R.string.price_fee).toString().replace("{0}", item.finalPrice)
            }
            itemView.setOnClickListener {
                it ->
                val intent = Intent(it.context, PlanDetailActivity::class.java)
                PlanDetailActivity.putBookExtras(intent, item)
                // Each view is paired with a transition name. The opened screen must give its
                // matching views the same names for them to animate across.
                val transitionBundle = ActivityOptions.makeSceneTransitionAnimation(
                        this@PlanTypedListActivity,
                        android.util.Pair.create(itemView.text_title as View, "text_title"),
                        android.util.Pair.create(itemView.text_desc as View, "text_desc"),
                        android.util.Pair.create(itemView.image_cover as View, "image_cover"),
                        android.util.Pair.create(itemView.text_price as View, "text_price")
                )
                itemView.context.startActivity(intent, transitionBundle.toBundle())
            }

        }

        override fun getItemCount(): Int {
            return items.size
        }
        fun createItemViewHolder(parent: ViewGroup, viewType: Int): DefaultViewHolder {
            val view = LayoutInflater.from(parent.context).inflate(R.layout.item_plan_typed_list, parent, false)
            return DefaultViewHolder(view)
        }
    }
}
