// Stand-in for BiliShare: the share client; it reaches no service, keeps the last share and reports success once configured (or the code a test set).
package com.bilibili.socialize.share.core;

import android.app.Activity;

import com.bilibili.socialize.share.core.shareparam.BaseShareParam;

public class BiliShare {
    private static final BiliShare GLOBAL = new BiliShare();
    private static int nextResult = BiliShareStatusCode.ST_CODE_SUCCESSED;
    private static BaseShareParam lastParam;
    private BiliShareConfiguration configuration;

    public static BiliShare global() {
        return GLOBAL;
    }

    /** The one test hook: the next share ends with this code (ST_CODE_ERROR_CANCEL cancels, other codes fail). */
    public static synchronized void setNextResult(int code) {
        nextResult = code;
    }

    public static synchronized BaseShareParam getLastParam() {
        return lastParam;
    }

    public void config(BiliShareConfiguration configuration) {
        this.configuration = configuration;
    }

    /**
     * This stub hands nothing to a target app. The listener hears the outcome at once, on the
     * calling thread.
     */
    public void share(Activity activity, SocializeMedia type, BaseShareParam params, SocializeListeners.ShareListener listener) {
        int code;
        synchronized (BiliShare.class) {
            lastParam = params;
            code = configuration == null || configuration.weixinAppId == null ? BiliShareStatusCode.ST_CODE_ERROR : nextResult;
            nextResult = BiliShareStatusCode.ST_CODE_SUCCESSED;
        }
        if (listener == null) return;
        listener.onStart(type);
        if (code == BiliShareStatusCode.ST_CODE_SUCCESSED) listener.onSuccess(type, code);
        else if (code == BiliShareStatusCode.ST_CODE_ERROR_CANCEL) listener.onCancel(type);
        else listener.onError(type, code, new Exception("share failed: " + code));
    }
}
