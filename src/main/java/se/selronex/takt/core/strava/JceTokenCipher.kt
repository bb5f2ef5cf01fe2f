package se.selronex.takt.core.strava

import java.security.GeneralSecurityException
import java.util.Base64
import javax.crypto.Cipher
import javax.crypto.SecretKey
import javax.crypto.spec.GCMParameterSpec

/**
 * AES/GCM over a [key].
 * The ciphertext is the 12-byte IV || the sealed bytes (which carry the 16-byte tag), Base64'd.
 * On decryption, a ciphertext that fails to authenticate under [key] yields null.
 */
class JceTokenCipher(private val key: SecretKey) : TokenCipher {

    override fun encrypt(plain: String): String {
        return try {
            // No IV is passed, so the provider picks a fresh one each call and cipher.iv reads it
            // back. Equal plaintexts therefore never give equal ciphertexts.
            val cipher = Cipher.getInstance(TRANSFORMATION).apply { init(Cipher.ENCRYPT_MODE, key) }
            val sealed = cipher.doFinal(plain.toByteArray(Charsets.UTF_8))
            Base64.getEncoder().encodeToString(cipher.iv + sealed)
        } catch (e: GeneralSecurityException) {
            // Any JCE failure while sealing becomes TokenCipherUnavailable, without the cause.
            throw TokenCipherUnavailable()
        }
    }

    override fun decrypt(encoded: String): String? {
        return try {
            val all = Base64.getDecoder().decode(encoded)
            // With 12 bytes or fewer there is nothing after the IV to open.
            if (all.size <= IV_BYTES) return null
            val cipher = Cipher.getInstance(TRANSFORMATION).apply {
                init(Cipher.DECRYPT_MODE, key, GCMParameterSpec(TAG_BITS, all, 0, IV_BYTES))
            }
            // doFinal checks the tag first. A tampered input or one sealed under another key
            // throws, and the catch below turns that into null.
            String(cipher.doFinal(all, IV_BYTES, all.size - IV_BYTES), Charsets.UTF_8)
        } catch (e: GeneralSecurityException) {
            null
        } catch (e: IllegalArgumentException) {
            null  // not valid Base64
        }
    }

    private companion object {
        const val TRANSFORMATION = "AES/GCM/NoPadding"
        const val IV_BYTES = 12
        const val TAG_BITS = 128
    }
}
