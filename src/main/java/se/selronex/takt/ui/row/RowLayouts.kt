package se.selronex.takt.ui.row

import se.selronex.takt.core.metrics.Field
import se.selronex.takt.settings.DEFAULT_ROW_LAYOUT

/** Pure rules for the row layout: how the tile count and tile fields change. */
object RowLayouts {

    val COUNTS: List<Int> = listOf(1, 2, 3, 4, 5, 6)

    /**
     * The row laid out at [count] tiles, clamped to [COUNTS]. Keeps the leading
     * tiles of [current] (or of the default layout when [current] is empty) and
     * appends fields not already shown, in declaration order.
     */
    fun resize(current: List<Field>, count: Int): List<Field> {
        val size = count.coerceIn(COUNTS.first(), COUNTS.last())
        val base = current.ifEmpty { DEFAULT_ROW_LAYOUT }.take(size)
        val unused = Field.entries.filter { it !in base }
        // Only tops up a short base; if too few fields remain, the row stays shorter than size.
        val grow = unused.take(size - base.size)
        return base + grow
    }

    /** [current] with the tile at [index] now showing [field], swapping if needed. */
    fun replace(current: List<Field>, index: Int, field: Field): List<Field> {
        // An out-of-range index leaves the row unchanged.
        if (index !in current.indices) return current
        val from = current.indexOf(field)
        val out = current.toMutableList()
        // Swap so no field shows twice: [A, B, C] with C placed at 0 becomes [C, B, A].
        if (from >= 0 && from != index) out[from] = current[index]
        out[index] = field
        return out
    }
}
