/*
 * Pairs one session with its list of pieces.
 */
package se.selronex.takt.data

import se.selronex.takt.data.entities.PieceEntity
import se.selronex.takt.data.entities.SessionEntity

data class SessionWithPieces(
  val session: SessionEntity,
  val pieces: List<PieceEntity>,
)
