package se.selronex.takt.ui.session

import se.selronex.takt.core.metrics.Series

/** The series and block ranges the session charts are drawn from. */
internal data class ChartData(
    val rate: Series?,
    val heartRate: Series?,
    val split: Series?,
    val blocks: List<LongRange>,
    /**
     * The optional third pane: power and its average. Null when there is no power to show.
     */
    val power: Series? = null,
    val avgPowerW: Int? = null,
)
