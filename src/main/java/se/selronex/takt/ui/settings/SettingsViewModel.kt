package se.selronex.takt.ui.settings

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.catch
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.emptyFlow
import kotlinx.coroutines.flow.flowOf
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import se.selronex.takt.TaktApp
import se.selronex.takt.core.erg.ForceUnit
import se.selronex.takt.core.metrics.Field
import se.selronex.takt.core.metrics.SpeedUnit
import se.selronex.takt.core.piece.SessionState
import se.selronex.takt.diag.Diag
import se.selronex.takt.hr.ScannedDevice
import se.selronex.takt.hr.SensorScanner
import se.selronex.takt.record.ErgConnection
import se.selronex.takt.record.RaceState
import se.selronex.takt.record.RecorderState
import se.selronex.takt.record.RecordingController
import se.selronex.takt.settings.RowTheme
import se.selronex.takt.settings.SettingsStore

/**
 * Every source except the store has a default, so the class can be built with only a
 * SettingsStore. The defaults report disconnected, not recording, no sightings and no Strava link.
 */
class SettingsViewModel(
    internal val settings: SettingsStore,
    hrConnected: Flow<Boolean> = flowOf(false),
    ergConnection: Flow<ErgConnection?> = flowOf(null),
    sessionRecording: Flow<Boolean> = flowOf(false),
    private val sightings: () -> Flow<ScannedDevice> = { emptyFlow() },
    stravaConnected: Flow<Boolean> = flowOf(false),
    private val clearStravaTokens: suspend () -> Unit = {},
) : ViewModel() {

    /** HR strap selection and live connection state. */
    private val strap = combine(settings.hrDevice, hrConnected, ::StrapPart)

    /** Announcements (spoken audio). */
    private val audio = combine(
        settings.audioEnabled,
        settings.audioEveryStrokes,
        settings.audioFields,
        ::AudioPart,
    )

    /** Display tuning. */
    private val display = combine(
        settings.speedUnit,
        settings.brightnessBoost,
        settings.rowTheme,
        settings.rowAccents,
        settings.forceUnit,
        ::DisplayPart,
    )

    /** Recording behaviour: auto-pause, rate window and the erg program view. */
    private val recording = combine(
        settings.autoPause,
        settings.rateWindow,
        settings.ergProgram,
        ::RecordingPart,
    )

    /** Start sounds and split announcements. */
    private val sounds = combine(settings.startSounds, settings.announceSplits, ::SoundPart)

    /** Demo source settings. */
    private val demo = combine(
        settings.demoSource,
        settings.demoRate,
        settings.demoStill,
        ::DemoPart,
    )

    /** Erg connection, whether a session is running and the Strava link. */
    private val connection = combine(
        ergConnection,
        sessionRecording,
        stravaConnected,
        ::ConnectionPart,
    )

    /** Devices sighted within the last [IN_RANGE_MILLIS]. */
    private val mutableInRange = MutableStateFlow<Set<String>>(emptySet())
    // Read-only view. Only trackRange writes the backing flow.
    val inRange: StateFlow<Set<String>> = mutableInRange.asStateFlow()

    // The parts are grouped into triples first to stay within combine's arity.
    // combine emits only after every source has emitted once. Collection starts eagerly at
    // construction, so state.value is the default SettingsUiState() until then.
    val state: StateFlow<SettingsUiState> = combine(
        combine(strap, audio, settings.ergDevices, ::Triple),
        combine(recording, display, sounds, ::Triple),
        demo,
        settings.ergLog,
        connection,
        ::combineSettingsUiState,
    ).stateIn(viewModelScope, SharingStarted.Eagerly, SettingsUiState())

    // Each setter writes in viewModelScope and returns before the store is updated. state reflects
    // the change only when the store re-emits.
    fun setSpeedUnit(value: SpeedUnit) {
        viewModelScope.launch { settings.setSpeedUnit(value) }
    }

    fun setAudioEnabled(value: Boolean) {
        viewModelScope.launch { settings.setAudioEnabled(value) }
    }

    fun setAudioEveryStrokes(value: Int) {
        viewModelScope.launch { settings.setAudioEveryStrokes(value) }
    }

    fun toggleAudioField(field: Field) {
        // The next set is computed from the last emitted state rather than from the store. Before
        // the first emission this is the default's field set.
        val current = state.value.audioFields
        val next = if (field in current) current - field else current + field
        viewModelScope.launch { settings.setAudioFields(next) }
    }

    fun setBrightnessBoost(value: Boolean) {
        viewModelScope.launch { settings.setBrightnessBoost(value) }
    }

    fun setAutoPause(value: Boolean) {
        viewModelScope.launch { settings.setAutoPause(value) }
    }

    fun setErgProgram(value: Boolean) {
        viewModelScope.launch { settings.setErgProgram(value) }
    }

    fun setRateWindow(value: Int) {
        viewModelScope.launch { settings.setRateWindow(value) }
    }

    fun setForceUnit(value: ForceUnit) {
        viewModelScope.launch { settings.setForceUnit(value) }
    }

    fun setRowTheme(value: RowTheme) {
        viewModelScope.launch { settings.setRowTheme(value) }
    }

    fun setRowAccents(value: Boolean) {
        viewModelScope.launch { settings.setRowAccents(value) }
    }

    fun setStartSounds(value: Boolean) {
        viewModelScope.launch { settings.setStartSounds(value) }
    }

    fun setAnnounceSplits(value: Boolean) {
        viewModelScope.launch { settings.setAnnounceSplits(value) }
    }

    fun setDemoSource(value: Boolean) {
        viewModelScope.launch { settings.setDemoSource(value) }
    }

    fun setDemoRate(value: Int) {
        viewModelScope.launch { settings.setDemoRate(value) }
    }

    fun setDemoStill(value: Boolean) {
        viewModelScope.launch { settings.setDemoStill(value) }
    }

    fun setErgLog(value: Boolean) {
        viewModelScope.launch { settings.setErgLog(value) }
    }

    /** Saves a picked device by its kind: an erg to the erg list, a strap as the strap. */
    fun pick(device: ScannedDevice) {
        // Remember the advertised name, falling back to the address when the
        // device omits it.
        val name = device.name ?: device.address
        viewModelScope.launch { pickDevice(device, name) }
    }

    /** Scans and keeps [inRange] current until cancelled; clears it on exit. */
    suspend fun trackRange() {
        try {
            coroutineScope {
                // Pending expiry per sighted device.
                val seen = LinkedHashMap<String, Job>()
                // Scanner errors are logged and swallowed, so collection ends normally.
                // coroutineScope then still waits for pending expiry jobs, and inRange drains one
                // device at a time before returning.
                sightings().catch { Diag.w(TAG, "Scanning for saved sensors failed", it) }
                    .collect { device ->
                        // Marks the device as in range; it drops out again IN_RANGE_MILLIS after
                        // the last report.
                        mutableInRange.update { it + device.address }
                        // Cancelling the old expiry restarts the timer: reports at 0 s and 10 s
                        // keep the device listed until 25 s.
                        seen.remove(device.address)?.cancel()
                        // The map holds only the latest timer for each address.
                        seen[device.address] = launch {
                            delay(IN_RANGE_MILLIS)
                            mutableInRange.update { it - device.address }
                        }
                    }
            }
        } finally {
            // Runs on cancellation and on normal completion alike, so no device stays listed once
            // tracking stops.
            mutableInRange.value = emptySet()
        }
    }

    fun forgetErg(address: String) {
        viewModelScope.launch { settings.forgetErg(address) }
    }

    fun renameErg(address: String, name: String) {
        viewModelScope.launch { settings.renameErg(address, name) }
    }

    /** Clear the stored Strava tokens. */
    fun disconnectStrava() {
        // stravaConnected follows from the token flow passed in, not from this call. It updates
        // only when that flow re-emits.
        viewModelScope.launch { clearStravaTokens() }
    }

    /** Forget the chosen HR strap. */
    fun forgetStrap() {
        // Null address and name clear the strap selection. hr in state follows once
        // settings.hrDevice re-emits.
        viewModelScope.launch { settings.setHrDevice(null, null) }
    }

    companion object {
        private const val TAG = "SettingsViewModel"

        /** A scanned device is NEARBY if its last sighting is newer than this. */
        const val IN_RANGE_MILLIS = 15_000L

        /**
         * Wires the ViewModel to the app's store, the recording controller, the sensor scanner and
         * the Strava tokens. A new SensorScanner is made each time sightings is invoked.
         */
        fun create(app: TaktApp): SettingsViewModel {
            return SettingsViewModel(
                app.settings,
                RecordingController.state.map { it.hrConnected },
                RecordingController.ergConnection,
                sensorsBusy(RecordingController.state, RecordingController.race),
                sightings = { SensorScanner(app).sightings() },
                stravaConnected = app.stravaTokens.tokens.map { it != null },
                clearStravaTokens = app.stravaTokens::clear,
            )
        }
    }
}

/** Whether a recording or a race is using the sensors. */
fun sensorsBusy(state: Flow<RecorderState>, race: Flow<RaceState?>): Flow<Boolean> =
    combine(state, race) { recorder, raceState ->
        recorder.session == SessionState.RECORDING || raceState != null
    }.distinctUntilChanged()
