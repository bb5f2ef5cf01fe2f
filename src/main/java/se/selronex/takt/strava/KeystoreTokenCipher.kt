package se.selronex.takt.strava

import android.security.keystore.KeyGenParameterSpec
import android.security.keystore.KeyProperties
import java.io.IOException
import java.security.GeneralSecurityException
import java.security.KeyStore
import java.security.ProviderException
import javax.crypto.KeyGenerator
import javax.crypto.SecretKey
import se.selronex.takt.core.strava.JceTokenCipher
import se.selronex.takt.core.strava.TokenCipher
import se.selronex.takt.core.strava.TokenCipherUnavailable

/**
 * The [TokenCipher] of [StravaTokenStore]: AES-GCM through [JceTokenCipher] under a 256-bit key
 * held in the Android keystore as [alias], created there on first use. A keystore that cannot be
 * opened or give the key ends as [TokenCipherUnavailable].
 */
internal class KeystoreTokenCipher(private val alias: String = ALIAS) : TokenCipher {

    override fun encrypt(plain: String) = jce().encrypt(plain)

    override fun decrypt(encoded: String) = jce().decrypt(encoded)

    private fun jce(): JceTokenCipher =
        try {
            JceTokenCipher(key())
        } catch (e: GeneralSecurityException) {
            throw TokenCipherUnavailable()
        } catch (e: IOException) {
            throw TokenCipherUnavailable()
        } catch (e: ProviderException) {
            throw TokenCipherUnavailable()
        }

    /** The stored key, or a new one generated inside the keystore. */
    private fun key(): SecretKey {
        val store = KeyStore.getInstance(PROVIDER).apply { load(null) }
        (store.getKey(alias, null) as? SecretKey)?.let { return it }
        val spec = KeyGenParameterSpec.Builder(alias, KeyProperties.PURPOSE_ENCRYPT or KeyProperties.PURPOSE_DECRYPT)
            .setBlockModes(KeyProperties.BLOCK_MODE_GCM)
            .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
            .setKeySize(KEY_BITS)
            .build()
        return KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_AES, PROVIDER)
            .apply { init(spec) }
            .generateKey()
    }

    private companion object {
        const val PROVIDER = "AndroidKeyStore"
        const val ALIAS = "strava_tokens"
        const val KEY_BITS = 256
    }
}
