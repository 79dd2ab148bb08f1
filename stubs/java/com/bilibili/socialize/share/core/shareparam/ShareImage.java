// Stand-in for BiliShare: the image of a share.
package com.bilibili.socialize.share.core.shareparam;

import android.graphics.Bitmap;

public class ShareImage {
    private final Bitmap bitmap;

    /**
     * This stub takes a bitmap only; BiliShare's ShareImage also takes urls and files.
     */
    public ShareImage(Bitmap bitmap) {
        this.bitmap = bitmap;
    }

    public Bitmap getBitmap() {
        return bitmap;
    }
}
