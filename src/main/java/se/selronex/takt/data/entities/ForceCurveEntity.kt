package se.selronex.takt.data.entities

/**
 * One stroke's force-curve samples, in the unit they were read in.
 */
class ForceCurveEntity(
    val id: Long = 0,
    val sessionId: Long,
    /** The stroke these samples describe. */
    val strokeId: Long,
    /** One byte per sample, in [unit]. */
    val samples: ByteArray,
    /** The unit the samples are in, such as [FORCE_UNIT_LBS]. */
    val unit: String,
)
