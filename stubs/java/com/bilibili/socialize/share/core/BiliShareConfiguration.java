// Stand-in for BiliShare: the share set-up (WeChat app id, image downloader).
package com.bilibili.socialize.share.core;

import android.content.Context;

import com.bilibili.socialize.share.download.IImageDownloader;

public class BiliShareConfiguration {
    final String weixinAppId;
    final IImageDownloader imageDownloader;

    private BiliShareConfiguration(Builder builder) {
        weixinAppId = builder.weixinAppId;
        imageDownloader = builder.imageDownloader;
    }

    public static class Builder {
        private String weixinAppId;
        private IImageDownloader imageDownloader;

        /**
         * This stub ignores the context, which the real builder keeps for its set-up.
         */
        public Builder(Context context) {
        }

        public Builder weixin(String appId) {
            weixinAppId = appId;
            return this;
        }

        public Builder imageDownloader(IImageDownloader downloader) {
            imageDownloader = downloader;
            return this;
        }

        public BiliShareConfiguration build() {
            return new BiliShareConfiguration(this);
        }
    }
}
