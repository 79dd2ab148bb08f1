// Stand-in for BiliShare: the default image downloader (nothing to fetch in the stand-in).
package com.bilibili.socialize.share.download;

public class DefaultImageDownloader implements IImageDownloader {
}
