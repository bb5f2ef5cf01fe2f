/*
 * Pairs a stored piece with its spec decoded from storage and the blocks read for it.
 */
package se.selronex.takt.ui.session

import se.selronex.takt.core.piece.PieceSpec
import se.selronex.takt.data.entities.BlockEntity
import se.selronex.takt.data.entities.PieceEntity

data class PieceWithBlocks(
    val piece: PieceEntity,
    val spec: PieceSpec,
    val blocks: List<BlockEntity>,
)
