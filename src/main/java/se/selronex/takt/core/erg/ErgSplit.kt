package se.selronex.takt.core.erg

/**
 * A completed split. The rest, interval type and number fields are null
 * when not known.
 */
data class ErgSplit(
    val elapsedMillis: Long,
    val distanceM: Double,
    val splitMillis: Long,
    val splitDistanceM: Int,
    val restMillis: Long? = null,
    val restDistanceM: Int? = null,
    val intervalType: Int? = null,
    val number: Int? = null,
)
