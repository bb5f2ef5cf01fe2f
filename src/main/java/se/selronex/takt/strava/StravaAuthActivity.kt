package se.selronex.takt.strava

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.util.Log
import android.widget.Toast
import androidx.activity.ComponentActivity
import java.io.IOException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import se.selronex.takt.R
import se.selronex.takt.TaktApp
import se.selronex.takt.core.strava.CallbackResult
import se.selronex.takt.core.strava.StravaCallback
import se.selronex.takt.core.strava.StravaException

/**
 * Receives Strava's OAuth redirect. The callback is checked against the
 * pending state and, once accepted, its `code` is exchanged for tokens in
 * the app scope; the activity itself finishes straight away and any problem
 * is shown as a Toast.
 */
internal class StravaAuthActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        handle(intent)
    }

    // A redirect delivered while this activity is already open.
    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        handle(intent)
    }

    private fun handle(intent: Intent) {
        val uri = intent.data
        if (uri == null) {
            finish()
            return
        }

        val app = application as TaktApp
        // Query values are read here, before the coroutine starts. A missing parameter comes back
        // as null and is left to StravaCallback.parse to judge.
        val code = uri.getQueryParameter("code")
        val error = uri.getQueryParameter("error")
        val scope = uri.getQueryParameter("scope")
        val state = uri.getQueryParameter("state")

        app.appScope.launch {
            val expected = app.stravaTokens.takePendingState()
            val result = StravaCallback.parse(
                code = code,
                error = error,
                scope = scope,
                state = state,
                expectedState = expected,
            )

            val problem: Int? =
                when (result) {
                    is CallbackResult.Accepted -> exchange(app, result.code)
                    CallbackResult.Denied -> R.string.strava_denied
                    CallbackResult.MissingScope -> R.string.strava_scope_missing
                    CallbackResult.Invalid -> R.string.strava_state_invalid
                }

            if (problem != null) {
                // A Toast must be shown on the main thread, whatever thread the app scope runs on.
                withContext(Dispatchers.Main) {
                    // The application context is used because this activity may already be
                    // finished when the result arrives.
                    Toast.makeText(app, problem, Toast.LENGTH_LONG).show()
                }
            }
        }
        // The activity closes without waiting. The state check and the token exchange keep running
        // in the app scope, so leaving the screen doesn't cancel them.
        finish()
    }

    /**
     * The exchange behind the redirect. Returns a message to surface, or
     * `null` once the tokens are stored.
     */
    private suspend fun exchange(app: TaktApp, code: String): Int? =
        try {
            // Tokens are stored only if the exchange returns; a thrown exception skips the set.
            app.stravaTokens.set(app.stravaAuth.exchange(code))
            null
        } catch (e: StravaException) {
            Log.e(TAG, "Strava connect failed: ${e.message}")
            R.string.strava_connect_failed
        } catch (e: IOException) {
            // Only the exception type is logged for network failures.
            Log.e(TAG, "Strava connect failed: ${e.javaClass.simpleName}")
            R.string.strava_connect_failed
        }

    private companion object {
        const val TAG = "StravaAuth"
    }
}
