/*
 * Keeps the signed-in user's session, credentials and profile in one Paper book and reads each
 * field back with a default when nothing is stored. The companion's constants name the storage
 * keys and are exposed through getters so other code can address the same entries. Data goes in
 * through saveCredentials, saveSession and saveProfile and comes out through one getter per field.
 * Login state is not stored as its own entry but derived from the saved user id. After close
 * destroys the book, every getter falls back to its default again.
 */
package com.velnozo.dolphindict.business.manager

import com.velnozo.dolphindict.helper.DesHelper
import com.velnozo.dolphindict.utils.PaperBookNameProvider
import io.paperdb.Book
import io.paperdb.Paper
import java.net.URLDecoder

class UserManager {

    /**
     * Key names shared by every read and write below, so a renamed key orphans values already on
     * disk.
     */
    companion object {
        private val tokenKey = "token"
        private val usernameKey = "username"
        private val passwordKey = "password"
        private val userIdKey = "userId"
        private val expiresKey = "expires"
        private val fromKey = "from"

        private val isBindEmailKey = "isBindEmail"
        private val nicknameKey = "nickname"
        private val headIconKey = "headIcon"
        private val sexKey = "sex"
        private val birthdayKey = "birthday"
        private val phoneNumberKey = "phoneNumber"
        private val emailKey = "email"
        private val isDonateKey = "isDonate"
        private val isSharedKey = "isShared"

        fun getTokenKey(): String {
            return tokenKey
        }

        fun getUsernameKey(): String {
            return usernameKey
        }

        fun getPasswordKey(): String {
            return passwordKey
        }

        fun getUserIdKey(): String {
            return userIdKey
        }

        fun getExpiresKey(): String {
            return expiresKey
        }

        fun getFromKey(): String {
            return fromKey
        }

        fun getIsBindEmailKey(): String {
            return isBindEmailKey
        }

        fun getNicknameKey(): String {
            return nicknameKey
        }

        fun getHeadIconKey(): String {
            return headIconKey
        }

        fun getSexKey(): String {
            return sexKey
        }

        fun getBirthdayKey(): String {
            return birthdayKey
        }

        fun getPhoneNumberKey(): String {
            return phoneNumberKey
        }

        fun getEmailKey(): String {
            return emailKey
        }

        fun getIsDonateKey(): String {
            return isDonateKey
        }

        fun getIsSharedKey(): String {
            return isSharedKey
        }
    }

    private val bookName = PaperBookNameProvider.getUserInfoBookName()
    /**
     * BaseModule opens its primary book from the same getUserInfoBookName call, so both classes
     * read and write one store.
     */
    private val book = Paper.book(bookName)

    fun isLoggedIn(): Boolean {
        // -1 is the read default, so this is true only once saveSession has written an id other
        // than -1.
        return getUserId() != -1
    }

    fun getToken(): String {
        return book.read(getTokenKey(), "")
    }

    fun getFrom(): String {
        // Falls back to "email" until saveSession has written a value.
        return book.read(getFromKey(), "email")
    }

    fun getUserId(): Int {
        return book.read(getUserIdKey(), -1)
    }

    fun getUsername(): String {
        return book.read(getUsernameKey(), "")
    }

    fun getExpires(): Long? {
        // No default is given, so this is null before the first saveSession.
        return book.read(getExpiresKey())
    }

    fun getPassword(): String {
        // The stored string is what saveCredentials got back from DesHelper.encrypt, and it goes
        // through DesHelper.decrypt on the way out.
        val encrypted = book.read<String>(getPasswordKey())
        return DesHelper.decrypt(encrypted)
    }

    fun getNickname(): String {
        val nickName = book.read(getNicknameKey(), "")
        // saveProfile stores the nickname unchanged, so it is URL-decoded only here, e.g.
        // "Li+Ming" comes back as "Li Ming" and "%E4%B8%AD" as a single character.
        return URLDecoder.decode(nickName)
    }

    fun getHeadIcon(): String? {
        return book.read(getHeadIconKey())
    }

    fun getSex(): Int {
        return book.read(getSexKey(), 0)
    }

    fun getBirthday(): String {
        return book.read(getBirthdayKey(), "")
    }

    fun getPhoneNumber(): String {
        return book.read(getPhoneNumberKey(), "")
    }

    fun isBindEmail(): Boolean {
        return book.read(getIsBindEmailKey(), false)
    }

    fun getEmail(): String {
        return book.read(getEmailKey(), "")
    }

    fun isDonate(): Boolean {
        return book.read(getIsDonateKey(), false)
    }

    fun isShared(): Boolean {
        return book.read(getIsSharedKey(), false)
    }

    @Throws(Exception::class)
    fun saveCredentials(username: String, password: String) {
        book.write(getUsernameKey(), username)
        val encrypted = DesHelper.encrypt(password)
        book.write(getPasswordKey(), encrypted)
    }

    /**
     * Five separate writes, so a failure partway leaves a session that mixes new and old fields.
     */
    fun saveSession(userId: Int, token: String, expires: Long, from: String, isBindEmail: Boolean) {
        book.write(getUserIdKey(), userId)
        book.write(getTokenKey(), token)
        book.write(getExpiresKey(), expires)
        book.write(getFromKey(), from)
        book.write(getIsBindEmailKey(), isBindEmail)
    }

    /**
     * A null argument skips its write and keeps the earlier stored value, while sex, isShared and
     * isDonate are written on every call.
     */
    fun saveProfile(headIcon: String?, nickName: String?, sex: Int, birthday: String?, phoneNumber: String?, email:String?, isShared:Boolean, isDonate:Boolean) {
        headIcon?.run { book.write(getHeadIconKey(), this) }
        nickName?.run { book.write(getNicknameKey(), this) }
        book.write(getSexKey(), sex)
        birthday?.run { book.write(getBirthdayKey(), this) }
        phoneNumber?.run { book.write(getPhoneNumberKey(), this) }
        email?.run { book.write(getEmailKey(), this) }
        book.write(getIsSharedKey(), isShared)
        book.write(getIsDonateKey(), isDonate)
    }

    fun close() {
        // Destroying the book deletes all of its entries, which signs the user out because
        // getUserId then returns -1.
        book.destroy()
    }

}
