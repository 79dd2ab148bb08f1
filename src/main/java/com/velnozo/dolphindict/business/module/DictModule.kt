package com.velnozo.dolphindict.business.module

import io.reactivex.Observable

/**
 * Abstract dictionary module whose subclasses supply the saved word list; the companion returns
 * the DictModuleWordsImpl object.
 */
abstract class DictModule: BaseModule() {

    abstract fun getSavedWord(start: Int = -1, count: Int = -1, orderBy: String = "word"): Observable<List<String>>

    companion object {

        fun getWords(): DictModuleWordsImpl {
            return DictModuleWordsImpl
        }

    }

}
