package se.selronex.takt.ui.session

import se.selronex.takt.core.strava.StravaFailure

/**
 * A one-shot result for the screen to show; the screen resolves the wording against string resources itself.
 */
sealed interface StravaEvent {
    data object Uploaded : StravaEvent

    data object AlreadyOnStrava : StravaEvent

    data object ReconnectNeeded : StravaEvent

    /**
     * Carries the failure so the screen can word it with stravaFailureText.
     */
    data class Failed(val failure: StravaFailure) : StravaEvent
}
