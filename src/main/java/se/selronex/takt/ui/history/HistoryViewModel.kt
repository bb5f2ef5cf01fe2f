/*
 * Drives the history screen with delayed, undoable session deletes. requestDelete hides a session
 * at once by adding its id to the pending set, which the sessions flow filters out. It also starts
 * a timer that deletes the session from the DAO unless undoDelete cancels it first. rows merges
 * the visible sessions with races, newest first.
 */
package se.selronex.takt.ui.history

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.flow.update
import se.selronex.takt.data.RaceDao
import se.selronex.takt.data.SessionDao
import se.selronex.takt.data.entities.SessionEntity

class HistoryViewModel(
    private val dao: SessionDao,
    raceDao: RaceDao,
    private val appScope: CoroutineScope,
    private val commitDelayMillis: Long = COMMIT_DELAY_MILLIS,
) : ViewModel() {

    private val pending = MutableStateFlow<Set<Long>>(emptySet())
    /**
     * Holds one commit job per pending id, so undo can cancel it.
     */
    private val timers = mutableMapOf<Long, Job>()

    val pendingDeletes: StateFlow<Set<Long>> = pending

    val sessions: StateFlow<List<SessionEntity>> = combine(
        dao.observeStoppedSessions(),
        pending,
    ) { list, pendingIds -> list.filterNot { it.id in pendingIds } }
        .stateIn(viewModelScope, SharingStarted.Eagerly, emptyList())

    val rows: StateFlow<List<HistoryRow>> = combine(
        sessions,
        raceDao.races(),
    ) { sessions, races ->
        (sessions.map { HistoryRow.Session(it) } + races.map { HistoryRow.Race(it) })
            .sortedByDescending { it.startMillis }
    }.stateIn(viewModelScope, SharingStarted.Eagerly, emptyList())

    fun requestDelete(id: Long) {
        pending.update { it + id }
        // Cancels any earlier timer for this id, so a repeated request restarts the delay instead
        // of committing twice.
        timers.remove(id)?.cancel()
        timers[id] = viewModelScope.launch {
            delay(commitDelayMillis)
            commit(id)
        }
    }

    fun undoDelete(id: Long) {
        timers.remove(id)?.cancel()
        pending.update { it - id }
    }

    /**
     * NonCancellable lets the delete and set update finish even if viewModelScope is cancelled
     * mid-commit.
     */
    private suspend fun commit(id: Long) = withContext(NonCancellable) {
        dao.deleteSession(id)
        pending.update { it - id }
    }

    override fun onCleared() {
        val remaining = pending.value
        // appScope outlives this view model, so deletes still pending are carried out rather than
        // lost.
        appScope.launch { remaining.forEach { dao.deleteSession(it) } }
    }

    companion object {
        const val COMMIT_DELAY_MILLIS = 4_000L
    }
}
