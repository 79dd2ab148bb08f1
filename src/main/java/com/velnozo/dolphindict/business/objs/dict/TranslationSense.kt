package com.velnozo.dolphindict.business.objs.dict

/** One part of speech of a translation section with its numbered senses. */
data class TranslationSense(val ps: String?, val trs: List<Item>) {
    /** ix = index text, t1/t2 = main and second line, lt/lu = source title and url. */
    data class Item(val ix: String, val t1: String?, val t2: String?, val lt: String?, val lu: String?)
}
