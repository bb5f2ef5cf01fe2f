/*
 * Runs a diagnostic ERG connection screen and publishes everything it shows as one ErgTestState
 * flow, fed by saved devices, two blocking flags, the client's link state and traced BLE events.
 * connect opens a trace file and a Connection, waits a bounded time for the previous teardown,
 * builds a client through the factory, and sends every traced event through RecordingSink to both
 * the file and the state. disconnect marks the Connection dead so late callbacks stop touching the
 * state, then stops the client and closes the file on cleanupScope, chained after any earlier
 * teardown. At most one Connection is open, and the selection is locked while it is.
 */
package se.selronex.takt.ui.diag

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import java.io.File
import java.util.UUID
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.flowOf
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import kotlinx.coroutines.withTimeoutOrNull
import se.selronex.takt.core.diag.ErgTrace
import se.selronex.takt.core.diag.ErgTraceKind
import se.selronex.takt.core.diag.ErgTraceSink
import se.selronex.takt.diag.ErgTraceFile
import se.selronex.takt.erg.ErgTestClient
import se.selronex.takt.record.ErgLink
import se.selronex.takt.settings.SavedDevice
import se.selronex.takt.settings.SettingsStore

class ErgTestViewModel(
    private val settings: SettingsStore,
    private val clientFactory:
        (address: String, scope: CoroutineScope, sink: ErgTraceSink,
         onDeviceInfo: (serial: String?, firmware: String?) -> Unit) -> ErgTestClient,
    private val traceDir: File,
    /** Whether another user of the BLE stack is active. Blocks Connect and
     *  tears down a live connection. */
    busy: Flow<Boolean>,
    /** Scope for stopping and closing connections, independent of the
     *  viewModelScope, which is already cancelled by the time onCleared runs. */
    private val cleanupScope: CoroutineScope,
    /** Called with the trace file when a connection starts writing it. */
    private val onActiveLog: (File) -> Unit = {},
    /** Called once an active trace file has been closed. */
    private val onActiveLogEnded: (File) -> Unit = {},
    /** Clock for the trace's relative timestamps. */
    private val clock: () -> Long = System::currentTimeMillis,
    /** Whether a training session currently holds an ERG. Blocks Connect,
     *  tears down a live connection and marks the tab as busy. */
    ergConnected: Flow<Boolean> = flowOf(false),
) : ViewModel() {

    // Teardown of the previous connection; the next connect waits for it
    // (bounded by PREVIOUS_STOP_TIMEOUT_MILLIS).
    private var stopping: Job? = null

    // Per-connection handle read from client callbacks; live goes false once, in disconnect, and
    // every callback checks it so a finished connection cannot overwrite the state of a newer one.
    private class Connection(val file: ErgTraceFile) {
        @Volatile var client: ErgTestClient? = null
        @Volatile var linkJob: Job? = null
        @Volatile var live = true
    }

    /** Mirrors every event to the on-disk trace (full detail) and to the
     *  shown state (bounded tail + one summary row per notification
     *  characteristic). */
    private class RecordingSink(
        private val file: ErgTraceSink,
        private val clock: () -> Long,
        private val connection: Connection,
        private val update: ((ErgTestState) -> ErgTestState) -> Unit,
    ) : ErgTraceSink {
        /**
         * Captured when the sink is built in connect, so shown times are relative to it: started
         * at 10_500 and an event at 12_000 shows 1_500.
         */
        private val startedAt = clock()

        override fun event(
            kind: ErgTraceKind,
            characteristic: UUID?,
            bytes: ByteArray?,
            text: String,
        ) {
            // The file gets every event, even after live is false, so events logged while the
            // client stops still reach the trace; only the shown state is cut off.
            file.event(kind, characteristic, bytes, text)
            if (!connection.live) return
            val shown = ErgTrace.line(
                clock() - startedAt,
                kind,
                characteristic,
                bytes,
                text,
            )
            val shortId = ErgTrace.shortId(characteristic)
            update { state ->
                val tail = (state.tail + shown).takeLast(TAIL_LINES)
                val characteristics = if (kind == ErgTraceKind.DISCOVERED && characteristic != null) {
                    // Replace any earlier entry for the same characteristic.
                    state.characteristics.filterNot {
                        it.shortId == shortId
                    } + CharacteristicInfo(shortId, text)
                } else {
                    state.characteristics
                }
                val rows = if (kind == ErgTraceKind.NOTIFY && characteristic != null) {
                    val summary = ErgTrace.body(kind, characteristic, bytes, text)
                        .take(SUMMARY_CHARS)
                    // The first notification for a characteristic appends a row with count 1;
                    // later ones replace that row in place, so rows stay ordered by first
                    // appearance.
                    val prior = state.rows.find { it.shortId == shortId }
                    val row = CharRow(
                        shortId,
                        (prior?.count ?: 0) + 1,
                        summary,
                    )
                    if (prior == null) state.rows + row
                    else state.rows.map { if (it.shortId == shortId) row else it }
                } else {
                    state.rows
                }
                state.copy(tail = tail, characteristics = characteristics, rows = rows)
            }
        }
    }

    private val mutableState = MutableStateFlow(ErgTestState())
    val state: StateFlow<ErgTestState> = mutableState.asStateFlow()
    private var connection: Connection? = null
    private var lastUsed: String? = null
    private var picked: String? = null

    init {
        viewModelScope.launch {
            // combine emits only after both settings flows have emitted once; lastUsed is stored
            // before resolve reads it.
            combine(settings.ergDevices, settings.ergLastUsed) { list, lastUsed -> list to lastUsed }
                .collect { (list, lastUsed) ->
                    this@ErgTestViewModel.lastUsed = lastUsed
                    mutableState.update { it.copy(
                        ergs = list,
                        selected = resolve(list, it.selected),
                    ) }
                }
        }
        // Another BLE user blocks Connect and tears down a live connection.
        viewModelScope.launch {
            // blocked is true for either flag, busy only for a session without manual use: manual
            // true with a session gives blocked true, busy false. Either flag also drops a live
            // connection.
            combine(busy, ergConnected) { manual, ergSession -> manual to ergSession }
                .collect { (manual, ergSession) ->
                mutableState.update {
                    it.copy(
                        blocked = manual || ergSession,
                        busy = ergSession && !manual,
                    )
                }
                if (manual || ergSession) disconnect()
            }
        }
    }

    // While connected the current selection is kept even if the saved list changes; otherwise the
    // user's pick wins, then the last-used device, then the first saved one, and an empty list
    // gives null.
    private fun resolve(list: List<SavedDevice>, current: SavedDevice?): SavedDevice? {
        if (current != null && connection != null) return current
        val wanted = picked ?: lastUsed
        return list.firstOrNull { it.address == wanted } ?: list.firstOrNull()
    }

    fun select(address: String) {
        if (connection != null) return // the selection is locked while a connection is open
        picked = address
        mutableState.update {
            // An address not in the list leaves the selection as is, but picked is still set, so
            // resolve chooses it once that device is saved.
            it.copy(selected = it.ergs.firstOrNull { e -> e.address == address } ?: it.selected)
        }
    }

    fun connect() {
        val current = mutableState.value
        val device = current.selected ?: return
        // Checked before the trace file is created, so a refused connect leaves no file behind.
        if (connection != null || current.blocked) return
        val file = ErgTraceFile(traceDir, clock)
        val conn = Connection(file)
        connection = conn
        onActiveLog(file.file)
        val sink = RecordingSink(
            file = file,
            clock = clock,
            connection = conn,
        ) { transform -> mutableState.update(transform) }
        // The state is cleared before the client exists so rows and info from the previous
        // connection never show under the new one.
        mutableState.update {
            it.copy(
                connected = true,
                link = ErgLink.CONNECTING,
                serial = null,
                firmware = null,
                characteristics = emptyList(),
                rows = emptyList(),
                tail = emptyList(),
                logFile = file.file,
            )
        }
        // Read now because a disconnect during the wait would replace stopping with this
        // connection's own teardown.
        val previous = stopping
        viewModelScope.launch {
            // Waits at most PREVIOUS_STOP_TIMEOUT_MILLIS; on timeout it goes ahead while the old
            // client may still be stopping.
            if (previous != null) withTimeoutOrNull(PREVIOUS_STOP_TIMEOUT_MILLIS) { previous.join() }
            // If disconnect ran during the wait, no client is made; that teardown finds client
            // null and only closes the file.
            if (!conn.live) return@launch // disconnected during the wait
            val client = clientFactory(device.address, viewModelScope, sink) { serial, firmware ->
                // Ignore device info arriving after a disconnect.
                if (conn.live) mutableState.update {
                    it.copy(
                        serial = serial ?: it.serial,
                        firmware = firmware ?: it.firmware,
                    )
                }
            }
            conn.client = client
            // Runs inside this launch in viewModelScope; disconnect cancels it so link updates
            // stop before the client is stopped.
            conn.linkJob = launch {
                combine(client.link, client.serial) { link, serial -> link to serial }.collect { (link, serial) ->
                    if (conn.live) mutableState.update {
                        it.copy(link = link, serial = serial ?: it.serial)
                    }
                }
            }
            client.start()
        }
    }

    fun disconnect() {
        val conn = connection ?: return
        // Cleared first so select and connect work again at once; the next connect then waits on
        // the stopping job set below.
        connection = null
        conn.live = false
        conn.linkJob?.cancel()
        mutableState.update { it.copy(connected = false, link = null) }
        val previous = stopping
        // Each teardown joins the previous one, so stops and file closes run in order; finally
        // closes the file and reports it even if stop throws.
        stopping = cleanupScope.launch {
            previous?.join()
            try {
                conn.client?.stop()
            } finally {
                conn.file.close()
                onActiveLogEnded(conn.file.file)
            }
        }
    }

    // viewModelScope is already cancelled here, which is why the teardown in disconnect runs on
    // cleanupScope.
    override fun onCleared() = disconnect()

    private companion object {
        // TAIL_LINES caps the shown tail, SUMMARY_CHARS trims each row summary, and
        // PREVIOUS_STOP_TIMEOUT_MILLIS bounds how long connect waits for the last teardown.
        const val TAIL_LINES = 30
        const val SUMMARY_CHARS = 80
        const val PREVIOUS_STOP_TIMEOUT_MILLIS = 6_000L
    }
}
