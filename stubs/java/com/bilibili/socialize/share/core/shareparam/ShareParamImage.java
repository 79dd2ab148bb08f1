// Stand-in for BiliShare: an image share.
package com.bilibili.socialize.share.core.shareparam;

public class ShareParamImage extends BaseShareParam {
    private ShareImage image;

    public ShareParamImage(String title, String content) {
        super(title, content);
    }

    public ShareImage getImage() {
        return image;
    }

    public void setImage(ShareImage image) {
        this.image = image;
    }
}
