package se.selronex.takt.record

import se.selronex.takt.core.piece.Metronome
import se.selronex.takt.core.piece.MetronomeMode
import se.selronex.takt.core.piece.PieceState

/**
 * Decides which metronome, if any, is live for a recorder state.
 */
public object MetronomeSchedule {
    /**
     * The metronome of a running piece unless it is switched off, or null
     * for every other phase.
     */
    public fun active(state: RecorderState): Metronome? =
        state.metronome?.takeIf { state.piece is PieceState.Running && it.mode != MetronomeMode.OFF }
}
