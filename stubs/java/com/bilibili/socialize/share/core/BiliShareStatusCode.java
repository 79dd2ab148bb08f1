// Stand-in for BiliShare: the outcome codes a share reports.
package com.bilibili.socialize.share.core;

public class BiliShareStatusCode {
    public static final int ST_CODE_SUCCESSED = 200;
    public static final int ST_CODE_ERROR_CANCEL = 201;
    public static final int ST_CODE_ERROR = 202;
}
