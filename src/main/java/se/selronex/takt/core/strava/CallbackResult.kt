package se.selronex.takt.core.strava

/** Outcome of validating a Strava OAuth redirect. */
sealed interface CallbackResult {
    /** The user granted access; [code] is exchanged for tokens. */
    data class Accepted(val code: String) : CallbackResult

    /** Strava rejected the grant (`error` present). Not a failure — just a cancelled flow. */
    data object Denied : CallbackResult

    /**
     * Unsafe: a missing or mismatched `state`, or no code. Discard — never exchange. This is the
     * CSRF defence: a redirect we cannot tie to a flow we started must not connect the account.
     */
    data object Invalid : CallbackResult

    /** Authorised, but without the `activity:write` scope we need; prompt a fresh connect. */
    data object MissingScope : CallbackResult
}
