/*
 * Encrypts through CipherUtil, passes decrypt input through unchanged, and masks domains for
 * display.
 */
package util

import utils.CipherUtil

object DomainCodec {
    /**
     * Takes the text first and the key second, and hands them to CipherUtil in the opposite order.
     */
    fun encrypt(text: String, key: String): String = CipherUtil.encrypt(key, text)

    /** Returns [s] unchanged (the hidden strings are kept as they are). */
    fun decrypt(s: String): String = s

    /**
     * Keeps the first 3 and last 3 characters and stars the rest: "example.org" gives
     * "exa*****org". Six characters or fewer are returned as they are.
     */
    fun mask(domain: String): String {
        if (domain.length <= 6) return domain
        // Seven characters keep all but one: "abcdefg" gives "abc*efg".
        return domain.take(3) + "*".repeat(domain.length - 6) + domain.takeLast(3)
    }
}
