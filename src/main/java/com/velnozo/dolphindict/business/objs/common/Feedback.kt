package com.velnozo.dolphindict.business.objs.common

/** Feedback request body; addition carries the device id, userId is left out when logged out. */
class Feedback {
    var content: String? = null
    var addition: String? = null
    var email: String? = null
    var userId: Int? = null
}
