package se.selronex.takt.strava

import android.content.Context
import android.util.Log
import androidx.datastore.core.DataStore
import androidx.datastore.core.handlers.ReplaceFileCorruptionHandler
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.core.PreferenceDataStoreFactory
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.emptyPreferences
import androidx.datastore.preferences.core.longPreferencesKey
import androidx.datastore.preferences.core.stringPreferencesKey
import java.io.File
import java.io.IOException
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.catch
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.flowOn
import kotlinx.coroutines.flow.map
import se.selronex.takt.core.strava.StravaTokens
import se.selronex.takt.core.strava.TokenCipher

/**
 * Stores the Strava OAuth tokens encrypted at rest through a [TokenCipher], backed by a
 * Preferences DataStore.
 */
@Suppress("DEPRECATION")
class StravaTokenStore internal constructor(
    private val store: DataStore<Preferences>,
    private val cipher: TokenCipher,
) {

    /** Creates the store in the app's files directory, encrypting with [KeystoreTokenCipher]. */
    constructor(context: Context) : this(
        store = PreferenceDataStoreFactory.create(
            // Always recoverable: a corrupted file means a re-login, never a crash.
            corruptionHandler = ReplaceFileCorruptionHandler { emptyPreferences() },
            produceFile = { File(File(context.filesDir, "datastore"), "strava.preferences_pb") },
        ),
        cipher = KeystoreTokenCipher(),
    )

    /** Observes the stored token set. `null` while any part of it is missing. */
    val tokens: Flow<StravaTokens?> = store.data
        .catch { e -> if (e is IOException) emit(emptyPreferences()) else throw e }
        .map { prefs ->
            val expiresAt = prefs[EXPIRES_AT]
            val access = readToken(prefs, ACCESS_ENC, ACCESS)
            val refresh = readToken(prefs, REFRESH_ENC, REFRESH)
            // A partial set, for example tokens without an expiry, is reported as null rather than
            // as incomplete tokens.
            if (access != null && refresh != null && expiresAt != null) {
                StravaTokens(access = access, refresh = refresh, expiresAt = expiresAt)
            } else {
                null
            }
        }
        .flowOn(Dispatchers.IO)

    suspend fun set(tokens: StravaTokens) {
        // Encrypting before the edit means a cipher failure leaves the stored tokens unchanged.
        val accessEnc = cipher.encrypt(tokens.access)
        val refreshEnc = cipher.encrypt(tokens.refresh)
        store.edit {
            it[ACCESS_ENC] = accessEnc
            it[REFRESH_ENC] = refreshEnc
            it[EXPIRES_AT] = tokens.expiresAt
            // Dropping the plaintext slots leaves the encrypted copy as the only one stored.
            it.remove(ACCESS)
            it.remove(REFRESH)
        }
    }

    /**
     * One-time migration of the legacy plaintext tokens to the encrypted slots.
     * An exception while encrypting or writing defers the migration to a later call,
     * with the plaintext tokens still present.
     */
    suspend fun migrate() {
        val prefs = try {
            store.data.first()
        } catch (e: IOException) {
            // An unreadable file skips the migration; a later call retries it.
            return
        }
        val legacyAccess = prefs[ACCESS]
        val legacyRefresh = prefs[REFRESH]
        if (legacyAccess == null && legacyRefresh == null) return // nothing plaintext left
        // Both encrypted slots must be present; one alone still counts as not encrypted.
        val alreadyEncrypted = prefs[ACCESS_ENC] != null && prefs[REFRESH_ENC] != null
        try {
            // When both encrypted slots already exist they win, and the plaintext tokens are only
            // removed, not re-encrypted.
            val accessEnc = if (!alreadyEncrypted && legacyAccess != null) cipher.encrypt(legacyAccess) else null
            val refreshEnc = if (!alreadyEncrypted && legacyRefresh != null) cipher.encrypt(legacyRefresh) else null
            // Each slot is changed only if its plaintext still equals the snapshot, so a set() or
            // clear() that ran after the read above is not overwritten with stale tokens.
            store.edit { current ->
                if (current[ACCESS] == legacyAccess) {
                    if (accessEnc != null) current[ACCESS_ENC] = accessEnc
                    current.remove(ACCESS)
                }
                if (current[REFRESH] == legacyRefresh) {
                    if (refreshEnc != null) current[REFRESH_ENC] = refreshEnc
                    current.remove(REFRESH)
                }
            }
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            Log.w(TAG, "Strava token migration deferred: ${e.message}")
        }
    }

    suspend fun clear() {
        store.edit {
            it.remove(ACCESS_ENC)
            it.remove(REFRESH_ENC)
            // Plaintext slots are cleared too, so an unmigrated token cannot resurface after a
            // clear.
            it.remove(ACCESS)
            it.remove(REFRESH)
            it.remove(EXPIRES_AT)
        }
    }

    /** Decrypts the encrypted slot, falling back to the legacy plaintext slot (pre-migration). */
    private fun readToken(
        prefs: Preferences,
        encKey: Preferences.Key<String>,
        plainKey: Preferences.Key<String>,
    ): String? {
        val enc = prefs[encKey]
        // The encrypted slot takes precedence; plaintext is read only when no encrypted value
        // exists.
        return if (enc != null) cipher.decrypt(enc) else prefs[plainKey]
    }

    /**
     * Holds the Strava OAuth `state` (the anti-CSRF nonce) between minting it on launch and
     * validating it on callback, persisted so it outlives the process.
     */
    suspend fun setPendingState(state: String) {
        store.edit { it[PENDING_STATE] = state }
    }

    /** Returns and clears the pending OAuth `state`, or null if none is in flight. */
    suspend fun takePendingState(): String? {
        var taken: String? = null
        // Read and remove happen in one edit, so a given state is returned by at most one take.
        store.edit {
            taken = it[PENDING_STATE]
            it.remove(PENDING_STATE)
        }
        return taken
    }

    private companion object {
        const val TAG = "StravaTokenStore"

        // Legacy plaintext keys — read for one-time migration, then removed by [migrate].
        val ACCESS: Preferences.Key<String> = stringPreferencesKey("access")
        val REFRESH: Preferences.Key<String> = stringPreferencesKey("refresh")

        // Encrypted slots, written through the cipher.
        val ACCESS_ENC: Preferences.Key<String> = stringPreferencesKey("access_enc")
        val REFRESH_ENC: Preferences.Key<String> = stringPreferencesKey("refresh_enc")

        val EXPIRES_AT: Preferences.Key<Long> = longPreferencesKey("expires_at")

        // The in-flight OAuth `state` nonce (see [setPendingState]).
        val PENDING_STATE: Preferences.Key<String> = stringPreferencesKey("pending_state")
    }
}
