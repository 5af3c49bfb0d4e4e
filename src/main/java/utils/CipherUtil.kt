/*
 * Encrypts and decrypts strings with AES. Each output carries its own IV at the front, so decrypt
 * needs only the key and the text.
 */
package utils

import java.security.MessageDigest
import java.security.SecureRandom
import java.util.Base64
import javax.crypto.Cipher
import javax.crypto.spec.IvParameterSpec
import javax.crypto.spec.SecretKeySpec

/**
 * AES/CBC/PKCS5Padding with the first 16 bytes of SHA-256(key) as the AES key. The text form is
 * Base64 of a random 16-byte IV followed by the cipher text.
 */
object CipherUtil {
    private const val TRANSFORMATION = "AES/CBC/PKCS5Padding"
    private const val IV_SIZE = 16

    fun encrypt(key: String, text: String): String {
        // A fresh IV on every call makes the same text and key give a different output each time.
        val iv = ByteArray(IV_SIZE).also { SecureRandom().nextBytes(it) }
        val cipher = Cipher.getInstance(TRANSFORMATION)
        cipher.init(Cipher.ENCRYPT_MODE, keySpec(key), IvParameterSpec(iv))
        val encrypted = cipher.doFinal(text.toByteArray(Charsets.UTF_8))
        // A 5-byte text pads to one 16-byte block; with the IV that makes 32 bytes, which is 44
        // Base64 characters.
        return Base64.getEncoder().encodeToString(iv + encrypted)
    }

    /** The plain text, or "" when [text] cannot be decrypted with [key]. */
    fun decrypt(key: String, text: String): String {
        return try {
            val bytes = Base64.getDecoder().decode(text.trim())
            // Input no longer than the IV has no cipher text to decrypt.
            if (bytes.size <= IV_SIZE) return ""
            val cipher = Cipher.getInstance(TRANSFORMATION)
            cipher.init(
                Cipher.DECRYPT_MODE,
                keySpec(key),
                IvParameterSpec(bytes.copyOfRange(0, IV_SIZE))
            )
            // A wrong key or damaged text usually fails the padding check and comes back as ""
            // through the catch.
            String(cipher.doFinal(bytes, IV_SIZE, bytes.size - IV_SIZE), Charsets.UTF_8)
        } catch (e: Exception) {
            ""
        }
    }

    private fun keySpec(key: String): SecretKeySpec {
        val digest = MessageDigest.getInstance("SHA-256").digest(key.toByteArray(Charsets.UTF_8))
        // Only 16 of the 32 digest bytes are kept, so the key is AES-128.
        return SecretKeySpec(digest.copyOf(16), "AES")
    }
}
