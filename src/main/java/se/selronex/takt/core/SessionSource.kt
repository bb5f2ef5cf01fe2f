package se.selronex.takt.core

/**
 * Where the data of a session came from.
 */
enum class SessionSource {
    /** On the water. */
    WATER,

    /** A simulated piece. */
    DEMO,

    /** On an ergometer. */
    ERG,
}
