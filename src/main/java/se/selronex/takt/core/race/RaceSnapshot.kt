package se.selronex.takt.core.race

/**
 * Ett visningsögonblick, rangordnat i tävlingsdistansens takt-tid. [elapsedMillis] = sedan go
 * (frusen vid mål/stop). Ren tolkning, inga klockor: allt tickande drivs av millis utifrån.
 */
data class RaceSnapshot(
    val elapsedMillis: Long,
    val lanes: List<LaneSnapshot>,
)
