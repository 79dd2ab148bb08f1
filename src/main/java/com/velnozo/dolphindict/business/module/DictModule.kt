package com.velnozo.dolphindict.business.module

import io.reactivex.Observable

abstract class DictModule: BaseModule() {

    abstract fun getSavedWord(page: Int = -1, size: Int = -1, word: String = "word"): Observable<List<String>>

    companion object {

        fun getWords(): DictModuleWordsImpl {
            return DictModuleWordsImpl
        }

    }

}
