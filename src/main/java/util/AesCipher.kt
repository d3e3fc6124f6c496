package util

import android.util.Base64
import javax.crypto.Cipher
import javax.crypto.spec.SecretKeySpec

class AesCipher {
    /**
     * [text] is Base64 of AES/ECB/PKCS5Padding ciphertext under the UTF-8 bytes of [key]; gives the
     * UTF-8 plain text, or null when it can't be decrypted.
     */
    fun decryptAes(text: String, key: String): String? = runCatching {
        val cipher = Cipher.getInstance("AES/ECB/PKCS5Padding")
        // The key must be 16, 24 or 32 UTF-8 bytes; any other length fails here and gives null.
        cipher.init(Cipher.DECRYPT_MODE, SecretKeySpec(key.toByteArray(Charsets.UTF_8), "AES"))
        String(cipher.doFinal(Base64.decode(text, Base64.DEFAULT)), Charsets.UTF_8)
    }.getOrNull()

    companion object {
        val instance = AesCipher()
    }
}
