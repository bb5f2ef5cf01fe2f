package se.selronex.takt

import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import se.selronex.takt.core.piece.SessionState
import se.selronex.takt.record.RecorderState
import se.selronex.takt.record.RecordingController
import se.selronex.takt.ui.TaktNavHost
import se.selronex.takt.ui.theme.TaktTheme

class MainActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Open the app on whatever is live, so a running recording or race
        // is never hidden; an idle launch lands on home.
        val start = when {
            // Recording wins over race when both are live. The route is read once per onCreate, so
            // later state changes don't move the start.
            RecordingController.state.value.session == SessionState.RECORDING -> "row"
            RecordingController.race.value != null -> "race"
            else -> "home"
        }

        setContent {
            TaktTheme {
                TaktNavHost(start)
            }
        }
    }
}
