// Stand-in for BiliShare: the share targets the app names.
package com.bilibili.socialize.share.core;

public enum SocializeMedia {
    /**
     * This stub has only two targets; BiliShare's enum has more.
     */
    WEIXIN, WEIXIN_MONMENT
}
