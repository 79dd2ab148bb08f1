// Stand-in for BiliShare: fetches share images given by url (the stand-in shares bitmaps only).
package com.bilibili.socialize.share.download;

/**
 * This stub declares no download method, unlike BiliShare's interface.
 */
public interface IImageDownloader {
}
