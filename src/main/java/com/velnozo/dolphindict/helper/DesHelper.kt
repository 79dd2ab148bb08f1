package com.velnozo.dolphindict.helper

import android.util.Base64
import javax.crypto.Cipher
import javax.crypto.SecretKeyFactory
import javax.crypto.spec.DESKeySpec

/**
 * DES (ECB, PKCS5) with the app's own key; ciphertext travels as Base64 text.
 */
object DesHelper {
    private const val KEY = "Dlph1nDk"

    private fun cipher(mode: Int): Cipher {
        val key = SecretKeyFactory.getInstance("DES").generateSecret(DESKeySpec(KEY.toByteArray(Charsets.UTF_8)))
        return Cipher.getInstance("DES/ECB/PKCS5Padding").apply { init(mode, key) }
    }

    fun encrypt(text: String): String {
        return Base64.encodeToString(cipher(Cipher.ENCRYPT_MODE).doFinal(text.toByteArray(Charsets.UTF_8)), Base64.NO_WRAP)
    }

    /**
     * Throws when the text is not this helper's ciphertext (NetHelper then keeps the raw text).
     */
    fun decrypt(text: String?): String {
        require(text != null && text.matches(Regex("[A-Za-z0-9+/]+=*"))) { "not DES ciphertext" }
        val bytes = Base64.decode(text, Base64.NO_WRAP)
        return String(cipher(Cipher.DECRYPT_MODE).doFinal(bytes), Charsets.UTF_8)
    }
}
