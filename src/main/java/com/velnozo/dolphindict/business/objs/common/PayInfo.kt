package com.velnozo.dolphindict.business.objs.common

/** A pay record as the server keeps it: amount in yuan, status 2 = paid. */
data class PayInfo(
        val userId: Int,
        val tradeId: String?,
        val tradeName: String?,
        val amount: Float,
        val tradeType: Int,
        val goodsId: Int,
        val status: Int,
        val payType: Int,
        val createTime: Long
)
