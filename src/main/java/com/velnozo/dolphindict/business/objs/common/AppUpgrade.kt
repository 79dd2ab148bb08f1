package com.velnozo.dolphindict.business.objs.common

/** The newest published app version; url is the apk to download. */
data class AppUpgrade(val versionCode: Int, val versionInfo: String, val isForce: Boolean, val url: String, val appName: String)
