package se.selronex.takt.record

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.StateFlow
import se.selronex.takt.core.erg.ErgForceCurve
import se.selronex.takt.core.erg.ErgKind
import se.selronex.takt.core.erg.ErgSample
import se.selronex.takt.core.erg.ErgStroke
import se.selronex.takt.core.erg.ErgStrokeExtra

/**
 * The ergometer source: a held link to a monitor, its lifecycle, and the
 * streams it feeds while held.
 */
public interface ErgSource {
    /**
     * Current link state; CONNECTING and LOST both count as idle for dropping.
     */
    public val link: StateFlow<ErgLink>

    /** Monitor serial, if known. */
    public val serial: StateFlow<String?>

    /** Monitor model; [ErgKind.UNKNOWN] until known. */
    public val kind: StateFlow<ErgKind>

    /** Whether the link needs a person ([ErgHint]); null otherwise. */
    public val hint: StateFlow<ErgHint?>

    /**
     * These streams feed only while the monitor is held.
     */
    public fun samples(): Flow<ErgSample>

    public fun strokes(): Flow<ErgStroke>

    public fun forceCurves(): Flow<ErgForceCurve>

    public fun strokeExtras(): Flow<ErgStrokeExtra>

    /** Push workout frames for the monitor to run; false = refused. */
    public suspend fun program(frames: List<ByteArray>): Boolean

    /** Release the monitor. */
    public suspend fun release()
}
