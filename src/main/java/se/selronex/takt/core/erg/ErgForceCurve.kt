/*
 * Equality and hashing compare samples by content, because arrays otherwise compare by identity;
 * toString prints the values.
 */
package se.selronex.takt.core.erg

/** One complete, reconstructed per-stroke force curve. */
class ErgForceCurve(val sequence: Int, val samples: IntArray) {
    override fun equals(other: Any?): Boolean =
        other is ErgForceCurve && other.sequence == sequence && other.samples.contentEquals(samples)

    override fun hashCode(): Int = 31 * sequence + samples.contentHashCode()
    override fun toString(): String = "ErgForceCurve(sequence=$sequence, samples=${samples.contentToString()})"
}
