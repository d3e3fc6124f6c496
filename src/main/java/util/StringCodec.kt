package util

import android.util.Base64
import java.security.MessageDigest

/**
 * In md5, a negative byte prints as its unsigned value (-1 as ff), so the hex is always 32
 * characters.
 */
object StringCodec {
    /** UTF-8 bytes of the text as Base64, with no line breaks. */
    fun base64Encode(text: String): String =
        Base64.encodeToString(text.toByteArray(Charsets.UTF_8), Base64.NO_WRAP)

    /** MD5 of the UTF-8 text, as lower-case hex. */
    fun md5(text: String): String =
        MessageDigest.getInstance("MD5").digest(text.toByteArray(Charsets.UTF_8))
            .joinToString("") { "%02x".format(it) }
}
