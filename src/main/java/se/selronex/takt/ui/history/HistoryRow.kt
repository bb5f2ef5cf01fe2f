/*
 * Wraps sessions and races in one sealed type so a single list can sort and key both.
 */
package se.selronex.takt.ui.history

import se.selronex.takt.data.entities.RaceEntity
import se.selronex.takt.data.entities.SessionEntity

sealed interface HistoryRow {
    val startMillis: Long
    val key: String

    data class Session(val session: SessionEntity) : HistoryRow {
        override val startMillis get() = session.startMillis
        /**
         * The prefix keeps keys distinct when a session and a race share the same id.
         */
        override val key get() = "s${session.id}"
    }

    data class Race(val race: RaceEntity) : HistoryRow {
        override val startMillis get() = race.startMillis
        override val key get() = "r${race.id}"
    }
}
