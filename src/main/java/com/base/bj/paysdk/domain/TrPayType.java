/*
 * Numbers the payment channels used in TrPay's payType and in listener callbacks as 1, 2 and 3;
 * the description text is stored but never read.
 */
package com.base.bj.paysdk.domain;

/**
 * 支付类型 enum
 */
public enum TrPayType 
{
    /** 支付宝支付 */
    TR_PAY_TYPE_ALIPAY(1, "支付宝"),

    /** 微信支付*/
    TR_PAY_TYPE_WEIXIN(2, "微信"),
    
    /** 银联支付*/
    TR_PAY_TYPE_UNION(3, "银联");


    /** 支付业务类型*/
    private int code;

     /**支付业务描述*/
    private String desc;

    private TrPayType(int code, String desc)
    {
        this.code = code;
        this.desc = desc;
    }

    public int getCode()
    {
        return code;
    }
}
