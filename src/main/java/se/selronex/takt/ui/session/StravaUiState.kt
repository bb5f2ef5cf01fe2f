package se.selronex.takt.ui.session

/**
 * The Strava button's state, and whether an upload is running.
 */
data class StravaUiState(val button: StravaButton = StravaButton.Connect, val uploading: Boolean = false)
