/*
 * Shows a list of words in a RecyclerView, where each Item's payload is either a plain word String
 * or a TrainNewWord. For a String, the translation line is filled asynchronously from DictModule's
 * fetchBWord; a TrainNewWord already carries its explanation. Tapping a row opens
 * WordBDetailActivity for that word. clearItems, addItems and replaceItems only change the list
 * and never notify the adapter, so the caller must do that afterwards.
 */
package com.velnozo.dolphindict.adapter

import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import com.velnozo.dolphindict.R
import com.velnozo.dolphindict.business.module.DictModule
import com.velnozo.dolphindict.business.objs.common.TrainNewWord
import com.velnozo.dolphindict.controller.dict.WordBDetailActivity
import com.velnozo.dolphindict.obj.Item

class WordListAdapter : RecyclerView.Adapter<WordListAdapter.WordViewHolder>() {

    /**
     * Backing list indexed by adapter position; both bindItem and the row click listener read from
     * it.
     */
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


    fun bindItem(holder: WordViewHolder, position: Int) {
        val item = items[position]
        if (item.payload is String) {
            val text = item.payload as String
            holder.itemView.findViewById<TextView>(R.id.text_word).text = text
            // The tag records which word this row currently shows, so a lookup that finishes after
            // the view was recycled for another word is ignored.
            holder.itemView.tag = text
            // Cleared first so a recycled row does not keep showing the previous word's
            // translation while the lookup runs.
            holder.itemView.findViewById<TextView>(R.id.text_addition).text = ""
            DictModule.getWords().fetchBWord(text)
                    .subscribe({
                        if (it.arg == holder.itemView.tag) {
                            // Joins the tr field of every st entry with the default ", "
                            // separator; a null st leaves the line empty.
                            val add = it.st?.joinToString { it.tr }
                            if (add != null) {
                                holder.itemView.findViewById<TextView>(R.id.text_addition).text = add.trim()
                            } else {
                                holder.itemView.findViewById<TextView>(R.id.text_addition).text = ""
                            }
                        }
                    }, {
                        it.printStackTrace()
                    })
        } else if (item.payload is TrainNewWord) {
            val payload = item.payload as TrainNewWord
            holder.itemView.findViewById<TextView>(R.id.text_word).text = payload.word
            holder.itemView.tag = payload
            holder.itemView.findViewById<TextView>(R.id.text_addition).text = payload.explain!!.trim()
        }
    }

    fun createWordViewHolder(parent: ViewGroup, viewType: Int): WordViewHolder {
        val itemView: View = LayoutInflater.from(parent.context).inflate(R.layout.item_word_book_list, parent, false)
        return WordViewHolder(itemView)
    }

    inner class WordViewHolder : RecyclerView.ViewHolder {
        constructor(itemView: View) : super(itemView) {
            itemView.setOnClickListener {
                val payload = items[adapterPosition].payload
                if (payload is String) {
                    WordBDetailActivity.startSearch(itemView.context, payload)
                } else if (payload is TrainNewWord) {
                    WordBDetailActivity.startSearch(itemView.context, payload.word!!)
                }
            }
        }
    }
}
