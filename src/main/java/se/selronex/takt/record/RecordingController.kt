package se.selronex.takt.record

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.os.Build
import androidx.core.content.ContextCompat
import java.util.concurrent.CancellationException
import java.util.concurrent.atomic.AtomicBoolean
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asSharedFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.receiveAsFlow
import se.selronex.takt.core.SessionSource
import se.selronex.takt.core.erg.ForceProfiles
import se.selronex.takt.core.piece.Metronome
import se.selronex.takt.core.piece.PieceEvent
import se.selronex.takt.core.piece.PieceSpec
import se.selronex.takt.core.piece.SessionState
import se.selronex.takt.core.piece.Start
import se.selronex.takt.core.race.RaceGoal
import se.selronex.takt.core.race.RacePhase
import se.selronex.takt.core.stroke.StrokeProfiles
import se.selronex.takt.core.workout.Workout
import se.selronex.takt.diag.Diag

/**
 * The bridge between the UI and [RecordingService]: it starts and stops the foreground service
 * and exposes what the recorder running in it publishes.
 */
object RecordingController {
    /**
     * Shared by startRace and goRace, so changing it moves both the setup and the trigger
     * threshold.
     */
    private const val MIN_RACE_LANES = 2
    private const val TAG = "RecordingController"

    /** The recorder of the running service, or null while none is attached. */
    @Volatile
    private var recorder: SessionRecorder? = null

    /**
     * A terminal outcome of [stop], delivered to the screen.
     *
     * A channel rather than a [StateFlow]: each outcome is received once instead of being replayed
     * to every new collector.
     */
    private val stopEvents = Channel<StopResult>(capacity = Channel.BUFFERED)

    val stopEvent: Flow<StopResult> = stopEvents.receiveAsFlow()

    /**
     * SupervisorJob keeps one failed stop coroutine from cancelling the scope that later stops
     * launch in.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default)

    /** Set while a [stop] is in flight, so repeated requests are ignored. */
    private val stopping = AtomicBoolean(false)

    private val _attached = MutableStateFlow(false)

    /** True while the service has a recorder attached, which is distinct from [state]
     *  (nothing may be recording). */
    val attached: StateFlow<Boolean> = _attached.asStateFlow()

    private val _state = MutableStateFlow(RecorderState.IDLE)

    val state: StateFlow<RecorderState> = _state.asStateFlow()

    /**
     * With replay 0, events reach only current collectors; with none subscribed tryEmit still
     * succeeds and the event is lost. Beyond 16 unread events per slow collector, tryEmit fails.
     */
    private val _events = MutableSharedFlow<PieceEvent>(replay = 0, extraBufferCapacity = 16)

    val events: SharedFlow<PieceEvent> = _events.asSharedFlow()

    private val _race = MutableStateFlow<RaceState?>(null)

    /** The race in progress, or null when there is none. */
    val race: StateFlow<RaceState?> = _race.asStateFlow()

    private val _ergConnection = MutableStateFlow<ErgConnection?>(null)

    /** The ERG connection the service holds, or null when there is none. */
    val ergConnection: StateFlow<ErgConnection?> = _ergConnection.asStateFlow()

    /** The attached recorder's stroke profiles, or null without a recorder. */
    val profiles: StrokeProfiles? get() = recorder?.profiles

    /** The attached recorder's force profiles, or null without a recorder. */
    val forceProfiles: ForceProfiles? get() = recorder?.forceProfiles

    /** Start the recording service with the start command. */
    fun start(context: Context) {
        ContextCompat.startForegroundService(
            context,
            RecordingService.intent(context, RecordingService.ACTION_START),
        )
    }

    /** Start recording on [source]. Returns false — and starts nothing — when it is an ERG and
     *  either [ergAddress] is blank or Bluetooth is not permitted. */
    fun start(context: Context, source: SessionSource, ergAddress: String? = null): Boolean {
        // Non-ERG sources skip both checks; a null ergAddress is still put into the intent as an
        // extra.
        if (source == SessionSource.ERG && !canStartErg(context, ergAddress)) {
            return false
        }
        ContextCompat.startForegroundService(
            context,
            RecordingService.intent(context, RecordingService.ACTION_START)
                .putExtra(RecordingService.EXTRA_SOURCE, source.name)
                .putExtra(RecordingService.EXTRA_ERG_ADDRESS, ergAddress),
        )
        return true
    }

    /** Connect to the ERG without starting a session. This also brings the service up between
     *  sessions. */
    fun connectErg(context: Context, address: String?): Boolean {
        if (!canStartErg(context, address)) return false
        ContextCompat.startForegroundService(
            context,
            RecordingService.intent(context, RecordingService.ACTION_CONNECT_ERG)
                .putExtra(RecordingService.EXTRA_ERG_ADDRESS, address),
        )
        return true
    }

    /** Ask the service to disconnect the ERG, if one is connected. */
    fun disconnectErg(context: Context) {
        // Nothing is sent while no connection is published, so this never brings the service up.
        if (_ergConnection.value == null) return
        context.startService(
            RecordingService.intent(context, RecordingService.ACTION_DISCONNECT_ERG),
        )
    }

    /**
     * Set up a head-to-head on [addresses] (at least two distinct ERGs — fewer is not a race) and
     * arm it. The service owns the links from here; this only asks.
     */
    fun startRace(
        context: Context,
        addresses: List<String>,
        goal: RaceGoal,
        countdownSeconds: Int,
    ): Boolean {
        // A blank one is an unfilled slot, which is not a boat.
        if (addresses.any { it.isBlank() }) return false
        // Duplicates collapse before counting: ["a", "a"] is one lane and is rejected, while ["a",
        // "b", "a"] passes as two.
        if (addresses.distinct().size < MIN_RACE_LANES) return false
        if (!bluetoothPermitted(context)) return false
        ContextCompat.startForegroundService(
            context,
            RecordingService.intent(context, RecordingService.ACTION_START_RACE)
                .putExtra(RecordingService.EXTRA_RACE_ADDRESSES, addresses.distinct().toTypedArray())
                .putExtra(RecordingService.EXTRA_COUNTDOWN_SECONDS, countdownSeconds)
                .also {
                    // GOAL_TYPE tells the service how to read GOAL_VALUE: meters for DISTANCE,
                    // milliseconds for TIME.
                    when (goal) {
                        is RaceGoal.Distance -> it.putExtra(
                            RecordingService.EXTRA_GOAL_TYPE,
                            RecordingService.GOAL_DISTANCE,
                        ).putExtra(RecordingService.EXTRA_GOAL_VALUE, goal.meters.toLong())
                        is RaceGoal.Time -> it.putExtra(
                            RecordingService.EXTRA_GOAL_TYPE,
                            RecordingService.GOAL_TIME,
                        ).putExtra(RecordingService.EXTRA_GOAL_VALUE, goal.millis)
                    }
                },
        )
        return true
    }

    /**
     * The trigger. Only acted on while armed and with enough lanes connected, no matter how a
     * screen decides whether to show the button.
     */
    fun goRace(context: Context) {
        val state = _race.value ?: return
        if (state.phase != RacePhase.ARMED) return
        // Only connected lanes count: three lanes with one still connecting pass, two with one
        // dropped do not.
        if (state.lanes.count { it.link == ErgLink.CONNECTED } < MIN_RACE_LANES) return
        context.startService(RecordingService.intent(context, RecordingService.ACTION_GO_RACE))
    }

    /** Ask the service to stop the race in progress, if there is one. */
    fun stopRace(context: Context) {
        if (_race.value == null) return
        context.startService(RecordingService.intent(context, RecordingService.ACTION_STOP_RACE))
    }

    /** Below API 31 there is no BLUETOOTH_CONNECT runtime permission to check. */
    private fun bluetoothPermitted(context: Context): Boolean =
        Build.VERSION.SDK_INT < Build.VERSION_CODES.S ||
            ContextCompat.checkSelfPermission(context, Manifest.permission.BLUETOOTH_CONNECT) ==
            PackageManager.PERMISSION_GRANTED

    private fun canStartErg(context: Context, address: String?): Boolean {
        // A null or blank address is rejected before the permission is checked.
        if (address.isNullOrBlank()) return false
        return bluetoothPermitted(context)
    }

    /** Stop the service unless an ERG connection still needs it. */
    private fun releaseService(context: Context) {
        // While an ERG connection is published the service is kept, so the link outlives the
        // session.
        if (_ergConnection.value == null) {
            context.stopService(RecordingService.intent(context, RecordingService.ACTION_START))
        }
    }

    /** Stop the current session and report the outcome on [stopEvent]. Calls made while a stop is
     *  still in flight are ignored. */
    fun stop(context: Context) {
        // Only the first caller flips this from false to true; the flag is cleared in the outer
        // finally, so a stop that throws or is cancelled never blocks later stops.
        if (!stopping.compareAndSet(false, true)) return
        // Read once before launching: a detach that clears the field mid-stop does not change
        // which recorder is stopped or read in the finally below.
        val recorder = recorder
        // The coroutine may outlive the calling screen, so it keeps only the application context.
        val app = context.applicationContext
        scope.launch {
            try {
                if (recorder == null) {
                    // Only an IDLE state is moved to STOPPED; any other state already published is
                    // left as it is.
                    if (_state.value.session == SessionState.IDLE) {
                        _state.value = RecorderState.IDLE.copy(
                            session = SessionState.STOPPED,
                        )
                    }
                    releaseService(app)
                    return@launch
                }
                val outcome = try {
                    recorder.stop()
                } catch (e: CancellationException) {
                    // A cancelled stop is not a failure of the recorder: propagate it.
                    throw e
                } catch (e: Exception) {
                    // The recorder could not be stopped cleanly. Report the session as saved when
                    // it already has an id, otherwise as nothing recorded.
                    Diag.e(TAG, "Stopping the recorder failed", e)
                    recorder.state.value.sessionId
                        ?.let(StopOutcome::Saved) ?: StopOutcome.NotRecording
                } finally {
                    // Whatever the outcome, the screen sees STOPPED and the service is released.
                    _state.value = recorder.state.value.copy(
                        session = SessionState.STOPPED,
                    )
                    // Runs in the finally, so the service is released even when stopping throws or
                    // is cancelled.
                    releaseService(app)
                }
                // With Channel.BUFFERED, send suspends only once the buffer is full, which keeps
                // the stopping flag set until the outcome is queued.
                when (outcome) {
                    is StopOutcome.Saved -> stopEvents.send(StopResult.Saved(outcome.sessionId))
                    StopOutcome.Discarded -> stopEvents.send(StopResult.Discarded)
                    // A workout-only service holds no recording; there is nothing to report on.
                    StopOutcome.NotRecording -> Unit
                }
            } finally {
                stopping.set(false)
            }
        }
    }

    /**
     * No-op while no recorder is attached.
     */
    fun armPiece(spec: PieceSpec, start: Start, metronome: Metronome? = null) {
        recorder?.armPiece(spec, start, metronome)
    }

    /** Stage a [Workout] to run as one session. No-op when the service is down. */
    fun armWorkout(workout: Workout) {
        recorder?.armWorkout(workout)
    }

    /** Finish the piece in play from outside the service. */
    fun finishPiece() {
        recorder?.finishPiece()
    }

    /** Pause the piece in play, or abandon it, as the recorder decides. */
    fun pauseOrAbandonPiece() {
        recorder?.pauseOrAbandonPiece()
    }

    /** Resume the paused piece. */
    fun resumePiece() {
        recorder?.resumePiece()
    }

    /** Abandon the running piece from outside the service. */
    fun abandonPiece() {
        recorder?.abandonPiece()
    }

    /**
     * Any state left by a previous recorder, such as STOPPED, is replaced here.
     */
    internal fun attach(recorder: SessionRecorder) {
        this.recorder = recorder
        _attached.value = true
        // A new recorder starts from a fresh IDLE state.
        _state.value = RecorderState.IDLE
    }

    internal fun detach() {
        recorder = null
        _attached.value = false
        // Without the service there is no ERG connection either.
        _ergConnection.value = null
        // The recorder is gone. Leave the screen something coherent to render instead of a frozen
        // RECORDING with no way out.
        val state = _state.value
        // Only RECORDING is rewritten; other session states remain as they were.
        if (state.session == SessionState.RECORDING) {
            _state.value = state.copy(session = SessionState.STOPPED)
        }
    }

    /**
     * Called from the service side; tryEmit keeps the recorder from waiting on slow screens.
     */
    internal fun emit(event: PieceEvent) {
        // Never suspends the caller: an event that does not fit in the buffer is dropped and logged.
        if (!_events.tryEmit(event)) Diag.w(TAG, "Dropped piece event $event")
    }

    internal fun publishErgConnection(connection: ErgConnection?) {
        _ergConnection.value = connection
    }

    internal fun publishRace(state: RaceState?) {
        _race.value = state
    }

    internal fun publish(state: RecorderState) {
        _state.value = state
    }

}
