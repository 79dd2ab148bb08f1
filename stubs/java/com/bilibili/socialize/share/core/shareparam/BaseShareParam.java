// Stand-in for BiliShare: what every share carries (title, text).
package com.bilibili.socialize.share.core.shareparam;

public abstract class BaseShareParam {
    private final String title;
    private final String content;

    protected BaseShareParam(String title, String content) {
        this.title = title;
        this.content = content;
    }

    public String getTitle() {
        return title;
    }

    public String getContent() {
        return content;
    }
}
