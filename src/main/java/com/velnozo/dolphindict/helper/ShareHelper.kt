/*
 * Lets the user share a bitmap, with a title and text, to WeChat friends or Moments through the
 * global BiliShare client. showShareDialog() lists the two targets and maps the picked row to a
 * SocializeMedia value. shareImage() then wraps the bitmap into image share parameters and hands
 * them to the client with the caller's listener, which receives the outcome.
 */
package com.velnozo.dolphindict.helper

import android.app.Activity
import android.content.DialogInterface
import android.graphics.Bitmap
import android.support.v7.app.AlertDialog
import com.bilibili.socialize.share.core.BiliShare
import com.bilibili.socialize.share.core.SocializeListeners
import com.bilibili.socialize.share.core.SocializeMedia
import com.bilibili.socialize.share.core.shareparam.ShareImage
import com.bilibili.socialize.share.core.shareparam.ShareParamImage
import com.velnozo.dolphindict.R

object ShareHelper {
    /**
     * Fetched once, when the object is first used, and shared by every share call.
     */
    val shareClient = BiliShare.global()
    fun showShareDialog(activity: Activity, title: String, content: String, bitmap: Bitmap, listener: SocializeListeners.ShareListener) {
        AlertDialog.Builder(activity)
                .setTitle(activity.resources.getText(R.string.share))
                .setItems(arrayOf(activity.resources.getText(R.string.wechat_friend),
                        activity.resources.getText(R.string.wechat_moment)),
                        DialogInterface.OnClickListener { dialogInterface: DialogInterface, i: Int ->
                            if (i == 0) {
                                // Row 0 is friends; any other index, which here can only be row 1,
                                // goes to Moments.
                                shareImage(activity, SocializeMedia.WEIXIN, title, content, bitmap, listener)
                            } else {
                                shareImage(activity, SocializeMedia.WEIXIN_MONMENT, title, content, bitmap, listener)
                            }
                        }).create().show()

    }

    fun shareImage(activity: Activity, type: SocializeMedia, title: String, content: String, bitmap: Bitmap, listener: SocializeListeners.ShareListener) {
        val shareParamImage = ShareParamImage(title, content)
        val shareImage = ShareImage(bitmap)
        // The image is attached before share(), so the client gets title, text and bitmap in one
        // object.
        shareParamImage.setImage(shareImage)
        shareClient.share(activity, type, shareParamImage, listener)
    }
}
