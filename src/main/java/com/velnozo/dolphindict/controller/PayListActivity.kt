package com.velnozo.dolphindict.controller

import android.content.Intent
import android.os.Bundle
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import com.velnozo.dolphindict.R
import com.velnozo.dolphindict.business.module.CommonModule
import com.velnozo.dolphindict.business.objs.common.PayInfo
import com.velnozo.dolphindict.utils.DefaultViewHolder
import com.velnozo.dolphindict.utils.T
import com.velnozo.dolphindict.utils.TimeUtils
import kotlinx.android.synthetic.main.activity_pay_list.*
import kotlinx.android.synthetic.main.item_pay_info.view.*

/**
 * The logged-in user's donations, newest first, and the way to donate (PayActivity).
 */
class PayListActivity : BaseActivity() {

    private val payInfos = ArrayList<PayInfo>()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_pay_list)
        initToolbar(getString(R.string.pay_list_title))
        recycler.layoutManager = LinearLayoutManager(this)
        recycler.adapter = object : RecyclerView.Adapter<DefaultViewHolder>() {
            override fun getItemCount() = payInfos.size

            override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) =
                    DefaultViewHolder(LayoutInflater.from(parent.context).inflate(R.layout.item_pay_info, parent, false))

            override fun onBindViewHolder(holder: DefaultViewHolder, position: Int) {
                val info = payInfos[position]
                holder.itemView.text_amount.text = getString(R.string.pay_list_amount, info.amount.toString())
                holder.itemView.text_name.text = info.tradeName
                holder.itemView.text_time.text = TimeUtils.formatDate(info.createTime)
            }
        }
        btn_donate.setOnClickListener { startActivity(Intent(this, PayActivity::class.java)) }
    }

    override fun onResume() {
        super.onResume()
        loadPayInfos()
    }

    private fun loadPayInfos() {
        CommonModule.getPayInfo(1, 0, 100, "createTime desc")
                .subscribe({
                    if (it.isOk) {
                        payInfos.clear()
                        it.data?.let { payInfos.addAll(it) }
                        recycler.adapter.notifyDataSetChanged()
                    } else {
                        T.showError(it.msg)
                    }
                    text_empty.visibility = if (payInfos.isEmpty()) View.VISIBLE else View.GONE
                }, {
                    T.showThrowableError(it)
                    text_empty.visibility = if (payInfos.isEmpty()) View.VISIBLE else View.GONE
                })
    }
}
