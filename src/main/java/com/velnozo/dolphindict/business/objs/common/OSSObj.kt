/*
 * Groups an access key id, secret, security token and expiration as read-only strings.
 */
package com.velnozo.dolphindict.business.objs.common

data class OSSObj(val AccessKeyId: String, val AccessKeySecret: String, val SecurityToken: String, val Expiration: String)
