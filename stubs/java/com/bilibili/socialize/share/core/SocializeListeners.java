// Stand-in for BiliShare: the share listener, and an adapter that funnels every outcome into onComplete.
package com.bilibili.socialize.share.core;

public class SocializeListeners {
    public interface ShareListener {
        void onStart(SocializeMedia type);

        void onSuccess(SocializeMedia type, int code);

        void onError(SocializeMedia type, int code, Throwable error);

        void onCancel(SocializeMedia type);
    }

    public abstract static class ShareListenerAdapter implements ShareListener {
        @Override
        public void onStart(SocializeMedia type) {
        }

        @Override
        public void onSuccess(SocializeMedia type, int code) {
            onComplete(type, code, null);
        }

        @Override
        public void onError(SocializeMedia type, int code, Throwable error) {
            onComplete(type, code, error);
        }

        @Override
        public void onCancel(SocializeMedia type) {
            onComplete(type, BiliShareStatusCode.ST_CODE_ERROR_CANCEL, null);
        }

        protected abstract void onComplete(SocializeMedia type, int code, Throwable error);
    }
}
