package se.selronex.takt.record

import se.selronex.takt.core.piece.PieceEvent

/** The recorder's piece-event handler, bound to [RecordingService.onPieceEvent]. */
internal fun RecordingService.installRecorderPieceEventHandler(): (PieceEvent) -> Unit = this::onPieceEvent
