package se.selronex.takt.core.strava

/**
 * Encrypts and decrypts stored token strings.
 */
internal interface TokenCipher {
    fun encrypt(plain: String): String

    /**
     * Inverse of encrypt: decrypt(encrypt(s)) gives back s; null when [encoded] cannot be opened.
     */
    fun decrypt(encoded: String): String?
}
