/*
 * Holds the values of one payment request as a plain Serializable bean: payer, order, amount,
 * subject, key, notify and return addresses, and remark, each with a getter and setter and no
 * checks. TrPay fills a new instance for each pay call, and PayResultHandler reads the order id,
 * amount and payer id from it when reporting the outcome.
 */
package com.base.bj.paysdk.domain;

import java.io.Serializable;

/**
 * 支付需要的参数
 */
public class PayParam implements Serializable
{
    private String payerId;
    private String orderId;
    /**
     * Boxed Long, so it may be null; both pay entry points reject a null amount before building
     * this object.
     */
    private Long amount;
    private String subject;
    private String appKey;
    private String notifyUrl;
    private String returnUrl;
    private String remark;

    public String getPayerId()
    {
        return payerId;
    }

    public void setPayerId(String payerId)
    {
        this.payerId = payerId;
    }

    public String getOrderId()
    {
        return orderId;
    }

    public void setOrderId(String orderId)
    {
        this.orderId = orderId;
    }

    public Long getAmount()
    {
        return amount;
    }

    public void setAmount(Long amount)
    {
        this.amount = amount;
    }

    public String getSubject()
    {
        return subject;
    }

    public void setSubject(String subject)
    {
        this.subject = subject;
    }

    public String getAppKey()
    {
        return appKey;
    }

    public void setAppKey(String appKey)
    {
        this.appKey = appKey;
    }

    public String getNotifyUrl()
    {
        return notifyUrl;
    }

    public void setNotifyUrl(String notifyUrl)
    {
        this.notifyUrl = notifyUrl;
    }

    public String getReturnUrl()
    {
        return returnUrl;
    }

    public void setReturnUrl(String returnUrl)
    {
        this.returnUrl = returnUrl;
    }

    public String getRemark()
    {
        return remark;
    }

    public void setRemark(String remark)
    {
        this.remark = remark;
    }
}
