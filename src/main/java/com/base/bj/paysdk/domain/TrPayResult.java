/*
 * Maps each payment outcome to the numeric code passed to PayResultListener: 1 for success, 2 for
 * failure.
 */
package com.base.bj.paysdk.domain;

/**
 * 支付结果 枚举
 */
public enum TrPayResult 
{
    /** 支付成功 */
    RESULT_CODE_SUCC(1, "成功"),

    /** 支付失败*/
    RESULT_CODE_FAIL(2, "失败");


    /** 支付结果编号*/
    private int code;

     /**支付结果描述*/
    private String desc;

    private TrPayResult(int code, String desc)
    {
        this.code = code;
        this.desc = desc;
    }

    public int getCode()
    {
        return code;
    }
}
