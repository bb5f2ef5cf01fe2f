package se.selronex.takt.record

/** Where the app stands with the erg's link ([ErgSource]). */
public enum class ErgLink {
    CONNECTING,

    /**
     * Only this state holds off the idle drop in watchErgConnection.
     */
    CONNECTED,

    LOST,
}
