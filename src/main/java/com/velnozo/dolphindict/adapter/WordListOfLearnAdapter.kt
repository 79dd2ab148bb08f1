/*
 * Lists words the user has learned, where each Item's payload is a TrainNewUserLearnWithWord. Each
 * row shows a familiarity bar, the last-learned time and a translation fetched asynchronously.
 * bindItem fills the synchronous fields first, then fetches the translation on an io thread and
 * applies it on the main thread. Tapping a row opens WordBDetailActivity for its word. As with the
 * item-changing methods elsewhere, callers must notify the adapter after clearItems, addItems or
 * replaceItems.
 */
package com.velnozo.dolphindict.adapter

import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ProgressBar
import android.widget.TextView

import com.velnozo.dolphindict.R
import com.velnozo.dolphindict.business.module.DictModule
import com.velnozo.dolphindict.business.objs.common.TrainNewUserLearnWithWord
import com.velnozo.dolphindict.controller.dict.WordBDetailActivity
import com.velnozo.dolphindict.obj.Item
import com.velnozo.dolphindict.utils.DateUtils

import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers

class WordListOfLearnAdapter : RecyclerView.Adapter<WordListOfLearnAdapter.WordViewHolder>() {

    val items: MutableList<Item> = ArrayList()

    override fun onBindViewHolder(holder: WordViewHolder, position: Int) {
        bindItem(holder, position)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): WordViewHolder {
        return createWordViewHolder(parent, viewType)
    }

    override fun getItemCount(): Int {
        return items.size
    }


    fun clearItems() {
        items.clear()
    }

    fun addItems(list: List<Item>) {
        items.addAll(list)
    }

    fun replaceItems(list: List<Item>) {
        clearItems()
        addItems(list)
    }


    /**
     * The bar shows 10 minus the weight, so a weight of 3 gives progress 7, and a lower weight
     * fills more of the bar. The time line is the resource label followed by the relative time
     * since updateTime.
     */
    fun bindItem(holder: WordViewHolder, position: Int) {
        // Every payload must be a TrainNewUserLearnWithWord; any other type throws
        // ClassCastException here and in the click listener.
        val item = items[position].payload as TrainNewUserLearnWithWord
        holder.itemView.findViewById<TextView>(R.id.text_word).text = item.word
        // 熟悉程度
        holder.itemView.findViewById<ProgressBar>(R.id.progress_weight).progress = (10 - item.weight).toInt()
        // 上次学习时间
        holder.itemView.findViewById<TextView>(R.id.text_last_learn).text = holder.itemView.context.getText(R.string.learned_word_item_last_learn_time).toString() + DateUtils.formatRelativeTime(item.updateTime)

        // Cleared so a recycled row does not keep the previous word's translation while the lookup
        // runs.
        holder.itemView.findViewById<TextView>(R.id.text_addition).text = ""
        DictModule.getWords().fetchBWord(item.word!!)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribeOn(Schedulers.io())
                .subscribe({
                    // Compares the word currently shown with the response's arg, so a result that
                    // arrives after the row was rebound to another word is dropped.
                    if (holder.itemView.findViewById<TextView>(R.id.text_word).text == it.arg) {
                        val add = it.st?.joinToString { it.tr }
                        if (add != null) {
                            holder.itemView.findViewById<TextView>(R.id.text_addition).text = add
                        } else {
                            holder.itemView.findViewById<TextView>(R.id.text_addition).text = ""
                        }
                    }
                }, {
                    it.printStackTrace()
                })
    }

    fun createWordViewHolder(parent: ViewGroup, viewType: Int): WordViewHolder {
        val itemView: View = LayoutInflater.from(parent.context).inflate(R.layout.item_learned_word_book_list, parent, false)
        return WordViewHolder(itemView)
    }

    inner class WordViewHolder : RecyclerView.ViewHolder {
        constructor(itemView: View) : super(itemView) {
            itemView.setOnClickListener {
                val item = items[adapterPosition].payload as TrainNewUserLearnWithWord
                WordBDetailActivity.startSearch(itemView.context, item.word!!)
            }
        }
    }
}
