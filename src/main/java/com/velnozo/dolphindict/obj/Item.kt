/*
 * Pairs an Int type tag with an optional payload, which is null when built from the type alone.
 */
package com.velnozo.dolphindict.obj

class Item {
    val type: Int
    val payload: Any?
    constructor(type: Int) {
        this.type = type
        this.payload = null
    }

    constructor(type: Int, obj: Any) {
        this.type = type
        this.payload = obj
    }

}
