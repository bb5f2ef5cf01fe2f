/*
 * Drives Strava connect and upload through the app's own TaktApp objects against a StravaStandIn
 * HTTP server, whose base address reaches the app through the `takt.strava.base` system property.
 * setUp installs AndroidKeyStoreStandIn and starts the server before any test touches the token
 * store. tearDown clears the property and closes the server so nothing leaks into the next test.
 * The tests cover app start, the OAuth state check in StravaAuthActivity, upload with duplicate
 * detection, a single token refresh, and a revoked refresh token that clears tokens and asks to
 * reconnect. `redirect` and `connect` walk the authorize and exchange steps over plain HTTP.
 */
package se.selronex.takt.strava

import android.content.Context
import android.content.ContextWrapper
import android.content.Intent
import android.net.Uri
import android.os.Looper
import androidx.datastore.preferences.core.PreferencesSerializer
import androidx.datastore.preferences.core.longPreferencesKey
import androidx.datastore.preferences.core.preferencesOf
import androidx.datastore.preferences.core.stringPreferencesKey
import androidx.test.core.app.ApplicationProvider
import java.io.File
import java.net.HttpURLConnection
import java.net.URL
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import okio.buffer
import okio.sink
import okio.source
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import org.robolectric.util.ReflectionHelpers
import org.robolectric.util.ReflectionHelpers.ClassParameter
import se.selronex.takt.R
import se.selronex.takt.core.strava.StravaTokens
import se.selronex.takt.TaktApp
import se.selronex.takt.data.entities.SessionEntity
import se.selronex.takt.diag.Diag
import se.selronex.takt.stubs.AndroidKeyStoreStandIn
import se.selronex.takt.stubs.StravaStandIn
import se.selronex.takt.ui.session.StravaEvent
import se.selronex.takt.ui.session.StravaViewModel

/** Strava connect and upload against the stand-in server, and what TaktApp does at start. */
@RunWith(RobolectricTestRunner::class)
class StravaAppTest {
    private val app = ApplicationProvider.getApplicationContext<TaktApp>()
    private val dao get() = app.db.sessionDao()
    private lateinit var strava: StravaStandIn

    @Before
    fun setUp() {
        AndroidKeyStoreStandIn.install()
        strava = StravaStandIn()
        // The server is started first so its base address is known when the property is set.
        System.setProperty("takt.strava.base", strava.base)
    }

    @After
    fun tearDown() {
        System.clearProperty("takt.strava.base")
        strava.close()
    }

    @Test
    fun startInstallsLogMigratesPlaintextTokensAndClosesOpenSessions() = runBlocking {
        // Inserted through the shared app database before the second TaktApp starts, so that app's
        // start-up recovery finds it.
        val open = dao.insertSession(session(state = "recording"))
        // A second start of the app over files holding the tokens of an older version in plaintext.
        val files = File(app.cacheDir, "old-files").apply { mkdirs() }
        // The file sits under files/datastore/strava.preferences_pb, and the wrapper below points
        // getFilesDir at `files`, so the new TaktApp reads this file as its Strava store.
        val prefsFile = File(files, "datastore/strava.preferences_pb").apply { parentFile!!.mkdirs() }
        prefsFile.sink().buffer().use {
            // access and refresh are the plaintext names; expires_at is a long that the migration
            // is expected to keep as it is.
            PreferencesSerializer.writeTo(preferencesOf(key("access") to "a1", key("refresh") to "r1", longPreferencesKey("expires_at") to 9L), it)
        }
        // A TaktApp built by hand: attachBaseContext is protected, so reflection calls it with the
        // wrapper, and it must come before onCreate just as Android orders them.
        val started = TaktApp()
        val base = object : ContextWrapper(app) {
            override fun getFilesDir() = files
        }
        ReflectionHelpers.callInstanceMethod<Unit>(started, "attachBaseContext", ClassParameter.from(Context::class.java, base))
        started.onCreate()

        // recovery is a Job; joining it waits for the start-up cleanup of open sessions before the
        // check.
        started.recovery.join()
        assertNull(dao.session(open)) // an empty open session is dropped
        Diag.i("StravaTest", "logged")
        // The message appears in diagLog only if onCreate installed the log, and the last line
        // ends with the tag and then the message.
        assertTrue(started.diagLog.lines().last().endsWith("StravaTest logged"))
        // Re-reads the raw file on each call and returns only the key names, so the wait sees the
        // rewrite as soon as it lands.
        val stored = suspend { prefsFile.source().buffer().use { PreferencesSerializer.readFrom(it) }.asMap().keys.map { it.name }.toSet() }
        waitUntil { "access" !in stored() }
        // For example, access "a1" and refresh "r1" become access_enc and refresh_enc, expires_at
        // 9 stays, and the tokens flow still decrypts to a1, r1, 9.
        assertEquals(setOf("access_enc", "refresh_enc", "expires_at"), stored())
        assertEquals(StravaTokens("a1", "r1", 9L), started.stravaTokens.tokens.first())
    }

    @Test
    fun connectStoresTokensOnlyForThePendingState() = runBlocking {
        // The pending state is "mine" but the redirect carries "forged", so the activity shows
        // strava_state_invalid and stores no tokens.
        app.stravaTokens.setPendingState("mine")
        Robolectric.buildActivity(StravaAuthActivity::class.java, redirect("forged")).create()
        // The toast is posted to the main looper, which is why waitUntil idles it while it polls.
        waitUntil { ShadowToast.getTextOfLatestToast() != null }
        assertEquals(app.getString(R.string.strava_state_invalid), ShadowToast.getTextOfLatestToast())
        assertNull(app.stravaTokens.tokens.first())

        app.stravaTokens.setPendingState("mine")
        Robolectric.buildActivity(StravaAuthActivity::class.java, redirect("mine")).create()
        // The exchange runs asynchronously, so this waits up to 5 s for the first non-null tokens.
        assertNotNull(withTimeout(5_000) { app.stravaTokens.tokens.first { it != null } })
    }

    @Test
    fun uploadMarksTheSessionAndADuplicateStillMarks() = runBlocking {
        connect()
        val first = dao.insertSession(session())
        // getOrThrow turns a failed Result into a thrown exception, so the test fails showing its
        // cause.
        val uploaded = app.stravaUploader.upload(first).getOrThrow()
        assertTrue(uploaded is UploadOutcome.Uploaded)
        assertTrue(dao.session(first)!!.stravaUploaded)

        // The same outing stored again (same start, so the same external id): Strava has it.
        val again = dao.insertSession(session())
        val outcome = app.stravaUploader.upload(again).getOrThrow()
        // The outcome carries the same activityId that the first upload returned.
        assertEquals(UploadOutcome.AlreadyOnStrava((uploaded as UploadOutcome.Uploaded).activityId), outcome)
        assertTrue(dao.session(again)!!.stravaUploaded)
    }

    @Test
    fun anExpiredTokenIsRefreshedOnceAndTheUploadRetried() = runBlocking {
        connect()
        val before = app.stravaTokens.tokens.first()
        // The server now rejects the current access token; the upload must refresh exactly once,
        // retry, and leave tokens different from `before`.
        strava.expireAccessTokens()
        val id = dao.insertSession(session())
        assertTrue(app.stravaUploader.upload(id).getOrThrow() is UploadOutcome.Uploaded)
        assertEquals(1, strava.refreshes)
        assertNotEquals(before, app.stravaTokens.tokens.first())
    }

    @Test
    fun aRevokedRefreshTokenClearsTheTokensAndAsksToReconnect() = runBlocking {
        connect()
        strava.revoke()
        val id = dao.insertSession(session())
        // `this` is the runBlocking scope, so the view model's work runs on the test's own
        // coroutine; events.first() suspends until ReconnectNeeded arrives.
        val vm = StravaViewModel(dao, app.stravaTokens, app.stravaUploader, app.stravaAuth, id, this)
        vm.upload()
        assertEquals(StravaEvent.ReconnectNeeded, vm.events.first())
        assertNull(app.stravaTokens.tokens.first())
        // After the failure the session is still not marked uploaded.
        assertFalse(dao.session(id)!!.stravaUploaded)
    }

    /** The app's authorize address, answered by the stand-in: the redirect back into the app. */
    private fun redirect(state: String): Intent {
        val c = URL(app.stravaAuth.authorizeUrl(state)).openConnection() as HttpURLConnection
        // Following redirects is turned off so that the Location header, the app's redirect URI
        // carrying the code and state, can be read directly.
        c.instanceFollowRedirects = false
        return Intent(Intent.ACTION_VIEW, Uri.parse(c.getHeaderField("Location")))
    }

    private suspend fun connect() {
        // connect skips StravaAuthActivity and its state check, so the state "s" does not matter;
        // only the code is exchanged.
        val code = redirect("s").data!!.getQueryParameter("code")!!
        app.stravaTokens.set(app.stravaAuth.exchange(code))
    }

    /** Waits up to 5 s, running what was posted to the main thread meanwhile. */
    private suspend fun waitUntil(done: suspend () -> Boolean) {
        // At the deadline the loop just ends, and the caller's next assertion reports the failure;
        // each pass runs pending main-looper work and then waits 20 ms.
        val end = System.currentTimeMillis() + 5_000
        while (!done() && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle()
            delay(20)
        }
    }

    private fun key(name: String) = stringPreferencesKey(name)

    /**
     * Every call gives the same startMillis, which the duplicate-upload test relies on; end minus
     * start is 600_000 ms, equal to movingMillis.
     */
    private fun session(state: String = "stopped") = SessionEntity(
        startMillis = 1_700_000_000_000, endMillis = 1_700_000_600_000, state = state,
        distanceM = 2000.0, movingMillis = 600_000, strokes = 200, avgRateSpm = 20.0,
        avgSplitSec = 150.0, avgHeartRate = null, maxHeartRate = null, notes = null,
    )
}
