/*
 * Keeps the names of the four Paper storage books used by the app in one place. clearAllBooks
 * destroys each of those books, deleting everything stored under those names.
 */
package com.velnozo.dolphindict.utils

import io.paperdb.Paper

class PaperBookNameProvider {
    companion object {
        private val DEFAULT_BOOK_NAME = "paper_book_default"

        private val HOME_COVER_BOOK_NAME = "paper_book_home_cover"

        private val USER_INFO_BOOK_NAME = "paper_book_user_info"

        private val API_CACHE_BOOK_NAME = "paper_book_api_cache"

        fun getDefaultBookName() = DEFAULT_BOOK_NAME

        fun getHomeCoverBookName() = HOME_COVER_BOOK_NAME

        fun getUserInfoBookName() = USER_INFO_BOOK_NAME

        fun getApiCacheBookName() = API_CACHE_BOOK_NAME

        /**
         * Books stored under any other name are left untouched.
         */
        fun clearAllBooks() {
            Paper.book(getDefaultBookName()).destroy()
            Paper.book(getHomeCoverBookName()).destroy()
            Paper.book(getUserInfoBookName()).destroy()
            Paper.book(getApiCacheBookName()).destroy()
        }

    }
}
