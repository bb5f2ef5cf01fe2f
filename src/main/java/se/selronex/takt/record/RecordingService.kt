package se.selronex.takt.record

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Build
import android.os.Handler
import android.os.IBinder
import android.os.Looper
import android.os.PowerManager
import androidx.core.app.NotificationCompat
import androidx.core.app.ServiceCompat
import java.io.File
import java.util.Locale
import java.util.UUID
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch
import se.selronex.takt.MainActivity
import se.selronex.takt.R
import se.selronex.takt.TaktApp
import se.selronex.takt.audio.Announcer
import se.selronex.takt.audio.Beeper
import se.selronex.takt.core.SessionSource
import se.selronex.takt.core.audio.AnnouncementPolicy
import se.selronex.takt.core.audio.StartCues
import se.selronex.takt.core.audio.StrokeCrossing
import se.selronex.takt.core.audio.Tones
import se.selronex.takt.core.diag.ErgTraceKind
import se.selronex.takt.core.diag.ErgTraceSink
import se.selronex.takt.core.metrics.ClosedSplit
import se.selronex.takt.core.metrics.Field
import se.selronex.takt.core.metrics.SpeedUnit
import se.selronex.takt.core.piece.Metronome
import se.selronex.takt.core.piece.MetronomeMode
import se.selronex.takt.core.piece.PieceEvent
import se.selronex.takt.core.piece.SessionState
import se.selronex.takt.core.race.RaceGoal
import se.selronex.takt.diag.Diag
import se.selronex.takt.diag.ErgTraceFile
import se.selronex.takt.erg.DeferredErgSource
import se.selronex.takt.erg.ErgHub
import se.selronex.takt.hr.BleHeartRateSource

/**
 * The foreground service that owns a [SessionRecorder]. It enters the
 * foreground before the recorder is started, and holds a wake lock while a
 * session or race runs, so capture survives backgrounding and the screen
 * turning off.
 *
 * With an erg paired, the same service keeps the connection open while no
 * session runs, and a capture uses that connection rather than a new one.
 */
class RecordingService : Service() {

    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default)

    /** Each recorder gets a child scope of the service scope in
     *  [installRecorder]; cancelling the child stops that recorder's jobs,
     *  and cancelling the service scope stops them too. */
    private var recorderScope: CoroutineScope? = null

    private val ergSource = DeferredErgSource(scope)
    /**
     * Hub shutdowns run here, not in the service scope, so they can still finish after onDestroy
     * has cancelled the service scope.
     */
    internal val hubScope = CoroutineScope(SupervisorJob() + Dispatchers.Default)
    private val mainHandler = Handler(Looper.getMainLooper())
    private lateinit var announcer: Announcer
    private lateinit var beeper: Beeper

    /** The erg connection and the address it was opened for. */
    internal var hub: ErgHub? = null
    internal var hubAddress: String? = null

    /** The hub the erg source is bound to, and the name shown for it. */
    private var boundHub: ErgHub? = null
    private var ergName: String? = null

    private var wakeLock: PowerManager.WakeLock? = null
    private var recorder: SessionRecorder? = null

    /** Whether the current recorder has been started; a used recorder is
     *  replaced before the next start. */
    private var recorderUsed = false

    internal val sessionActive = MutableStateFlow(false)
    /**
     * With no replay, events emitted while nobody collects are dropped; the collector is started
     * in onCreate.
     */
    internal val raceEvents = MutableSharedFlow<PieceEvent>(extraBufferCapacity = RACE_EVENT_BUFFER)

    @Volatile
    internal var raceRequested = false
    internal var raceRecorder: RaceRecorder? = null
    internal var raceHub: ErgHub? = null
    private var raceScope: CoroutineScope? = null
    internal var raceStateJob: Job? = null
    private var raceEndJob: Job? = null

    /** The spoken-feedback policy; null while nothing is announced. */
    @Volatile
    internal var policy: AnnouncementPolicy? = null

    @Volatile
    internal var startSounds: Boolean = false

    /** Read by the recorder through a provider, so it sees the latest value. */
    @Volatile
    internal var currentOptions = RecorderOptions()

    /** The stroke count at the last recording snapshot; null outside recording. */
    private var lastStrokes: Int? = null

    /** The source the foreground service type is chosen for. */
    @Volatile
    internal var requestedSource: SessionSource = SessionSource.WATER

    /** Pending shutdown of a replaced hub; later hub work waits for it. */
    private var staleHubStop: Job? = null
    /**
     * Every foreground entry goes through this, and it can be replaced like hubStopper.
     */
    internal var foregroundStarter: (Notification, Int) -> Unit = { notification, type ->
        ServiceCompat.startForeground(this, NOTIFICATION_ID, notification, type)
    }

    internal var hubFactory: (List<String>, CoroutineScope, ErgTraceSink) -> ErgHub =
        { addresses, hubScope, sink ->
            ErgHub(this, addresses, hubScope, sink, ErgInfoForwarder(this))
        }

    /** The grace window before a dropped connection is given up on. */
    internal var idleDropMillis: Long = ERG_IDLE_DROP_MILLIS

    /** How a hub that is no longer used is shut down; replaceable in tests. */
    internal var hubStopper: suspend (ErgHub) -> Unit = HubStopperTask()

    /** Skips re-posting the notification while its text has not changed. */
    private val postedTextGate = PostedTextGate()

    /** The unit stroke announcements speak speed in. */
    @Volatile
    internal var speedUnit: SpeedUnit = SpeedUnit.MPS

    private var traceFile: ErgTraceFile? = null

    /** Forwards trace events to whichever sink is current, so the trace file
     *  can be opened and closed without rebuilding the hub. */
    internal class SwitchableSink : ErgTraceSink {
        /**
         * Swapped by openTrace and closeTrace while hub threads may be writing, hence volatile.
         */
        @Volatile var target: ErgTraceSink = ErgTraceSink.None
        override fun event(
            kind: ErgTraceKind,
            characteristic: UUID?,
            bytes: ByteArray?,
            text: String,
        ) {
            target.event(kind, characteristic, bytes, text)
        }
    }

    /** Always present; switched between nothing and the file by
     *  openTrace/closeTrace. Passed to every hub as its trace sink. */
    internal val traceSink = SwitchableSink()

    override fun onCreate() {
        super.onCreate()
        createChannel()
        announcer = Announcer(this)
        beeper = Beeper()
        val app = application as TaktApp
        installRecorder()
        // Race events cue and announce like session events.
        scope.launch {
            raceEvents.collect { event ->
                // Flow collection is sequential, so events reach the service in emission order.
                onPieceEvent(event)
            }
        }
        scope.launch {
            // Until the audio settings have all emitted, the policy stays null and no announcements
            // are made.
            SettingsObserver(app, this@RecordingService).run()
        }
        scope.launch {
            // Until the options have all emitted, the recorder sees default options.
            collectRecorderOptions(app)
        }
    }

    /**
     * Stores the speed unit and start-sound flag on the service and builds the announcement
     * policy, or null when the first setting is off.
     */
    internal fun announcementPolicy(
        settings: Triple<Boolean, Int, Set<Field>>,
        speed: Triple<SpeedUnit, Boolean, Boolean>,
    ): AnnouncementPolicy? {
        val (audioEnabled, everyStrokes, fields) = settings
        val (speedUnit, startSounds, announceSplits) = speed
        // Stored before the check, so the speed unit and start sounds update even when the policy is
        // null.
        this.speedUnit = speedUnit
        this.startSounds = startSounds
        return if (audioEnabled) AnnouncementPolicy(everyStrokes, fields, startSounds, announceSplits) else null
    }

    private fun installRecorder() {
        recorderScope?.cancel()
        val app = application as TaktApp
        // The SupervisorJob is a child of the service scope's Job. One failing recorder job leaves
        // its siblings running, and cancelling the service scope still cancels every recorder job.
        val sessionScope = CoroutineScope(scope.coroutineContext + SupervisorJob(scope.coroutineContext[Job]))
        recorderScope = sessionScope
        val created = SessionRecorder(
            dao = app.db.sessionDao(),
            location = SwitchingLocationSource(
                { recorder?.state?.value?.source == SessionSource.DEMO },
                AndroidLocationSource(this),
                { DemoLocationSource({ app.readDemoRate() }, app.settings.demoStill) },
            ),
            accel = SwitchingAccelSource(
                { recorder?.state?.value?.source == SessionSource.DEMO },
                AndroidAccelSource(this),
                { DemoAccelSource({ app.readDemoRate() }, app.settings.demoStill) },
            ),
            heartRate = BleHeartRateSource(this, app.settings.hrDeviceAddress),
            clock = AndroidClock,
            scope = sessionScope,
            events = ::onPieceEvent,
            onSplit = ::onSplit,
            options = { currentOptions },
            erg = ergSource,
            forceCurveDao = app.db.forceCurveDao(),
            onPmEnd = { RecordingController.stop(this) },
        )
        recorder = created
        recorderUsed = false
        RecordingController.attach(created)
        watchSessionEnd(created, sessionScope)
        sessionScope.launch {
            // Publishes each state, refreshes the notification while recording and announces strokes.
            collectRecorderState(created)
        }
        sessionScope.launch {
            // Beats along with the running piece's metronome.
            MetronomeBeatTask(created, this@RecordingService).run()
        }
    }

    /** Ends the service's session once the controller reports the end, unless
     *  the recorder has been replaced in the meantime. */
    private fun watchSessionEnd(created: SessionRecorder, active: CoroutineScope) {
        active.launch {
            RecordingController.state.first(::isSessionEnded)
            // The check runs on the main thread. It compares by identity so that a replaced
            // recorder reaching STOPPED late cannot end the session that followed it.
            mainHandler.post {
                if (recorder === created) {
                    sessionEnded()
                }
            }
        }
    }

    /**
     * START_NOT_STICKY: the system does not recreate the service after killing it. An unknown or
     * missing action stops the service.
     */
    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int) = when (intent?.action) {
        ACTION_START -> {
            startRecording(intent.getStringExtra(EXTRA_SOURCE), intent.getStringExtra(EXTRA_ERG_ADDRESS))
            START_NOT_STICKY
        }
        ACTION_REFRESH_TYPE -> {
            refreshForegroundType()
            START_NOT_STICKY
        }
        ACTION_START_RACE -> {
            startRace(intent)
            START_NOT_STICKY
        }
        ACTION_STOP_RACE -> {
            stopRace()
            START_NOT_STICKY
        }
        ACTION_GO_RACE -> {
            // Without a running race, a go request does nothing.
            raceRecorder?.go()
            START_NOT_STICKY
        }
        ACTION_CONNECT_ERG -> {
            connectErg(intent.getStringExtra(EXTRA_ERG_ADDRESS))
            START_NOT_STICKY
        }
        ACTION_DISCONNECT_ERG -> {
            disconnectErg()
            START_NOT_STICKY
        }
        else -> {
            stopSelf()
            START_NOT_STICKY
        }
    }

    override fun onDestroy() {
        // Published session, race and connection state is cleared first, so observers never see
        // them outliving the service.
        RecordingController.detach()
        RecordingController.publishRace(null)
        RecordingController.publishErgConnection(null)
        scope.cancel() // cancels recorderScope children too
        // Hubs are stopped from hubScope, which outlives the service scope;
        // it is cancelled, and the trace closed, once they have stopped.
        val ourHubs = listOfNotNull(hub, raceHub)
        // A hub shutdown still running from a replaced hub or race hub. The hubs here are stopped
        // only after it has finished, so the two shutdowns never overlap.
        val prior = staleHubStop
        if (ourHubs.isEmpty() && prior == null) {
            hubScope.cancel()
            closeTrace()
        } else {
            hubScope.launch {
                HubShutdown(prior, ourHubs)()
            }.invokeOnCompletion {
                hubScope.cancel()
                closeTrace()
            }
        }
        announcer.shutdown()
        beeper.release()
        // Releases the lock only when it is still held.
        wakeLock?.takeIf { it.isHeld }?.release()
        super.onDestroy()
    }

    override fun onBind(intent: Intent?): IBinder? = null

    /** Plays the event's start cue, forwards the event, and announces it. */
    internal fun onPieceEvent(event: PieceEvent) {
        beeper.play(StartCues.tones(event, startSounds))
        RecordingController.emit(event)
        // Failures are logged rather than thrown, so one bad announcement does not end the event
        // collector.
        runCatching { policy?.onEvent(event)?.let(announcer::speak) }
            .onFailure { Diag.w(TAG, "Announcement failed", it) }
    }

    /** A split announcement is protected from being cut off for a short while. */
    internal fun onSplit(split: ClosedSplit) {
        runCatching {
            policy?.onSplit(split)?.let { announcer.speak(it, protectMillis = SPLIT_PROTECT_MILLIS) }
        }.onFailure { Diag.w(TAG, "Split announcement failed", it) }
    }

    /** One metronome beat. */
    internal fun beat(metronome: Metronome) = when (metronome.mode) {
        MetronomeMode.BEEP -> beeper.play(listOf(Tones.BEAT))
        MetronomeMode.OFF -> Unit
    }

    /** Counts strokes while recording and announces each crossing of the
     *  policy's stroke interval. The first snapshot only sets the baseline. */
    internal fun announceStrokes(status: RecorderState) {
        val snapshot = status.snapshot
        // Leaving RECORDING clears the baseline, so the next recording starts counting from its
        // own first snapshot.
        if (snapshot == null || status.session != SessionState.RECORDING) {
            lastStrokes = null
            return
        }
        val count = snapshot.strokes
        val previous = lastStrokes
        lastStrokes = count
        val activePolicy = policy ?: return
        // The first snapshot only records the count, so strokes from before this point are never
        // announced.
        if (previous == null) return
        val crossed = StrokeCrossing.crossed(previous, count, activePolicy.everyStrokes)
            ?: return
        activePolicy.onStroke(crossed, snapshot, speedUnit)
            ?.let { announcer.speak(it, true) }
    }

    private fun startRecording(rawSource: String?, erg: String?) {
        if (sessionActive.value) {
            Diag.w(TAG, "Ignoring a session start while a session is running")
            return
        }
        if (raceRequested) {
            Diag.w(TAG, "Ignoring a session start while a race is running")
            return
        }
        // Any race left over is torn down before the session is marked active. The returned job
        // lets the new hub wait for the old one to close.
        val priorHubStop = endRaceTail()
        sessionActive.value = true
        requestedSource = if (rawSource == "ERG") SessionSource.ERG else SessionSource.WATER
        // An erg session needs the Bluetooth grant for its foreground type.
        if (requestedSource == SessionSource.ERG && !ergPermitted()) {
            runCatching { enterForeground(notification(RecorderState.IDLE)) }
                .onFailure { Diag.w(TAG, "Entering the foreground without Bluetooth permission failed", it) }
            stopSelf()
            return
        }
        enterForeground(notification(RecorderState.IDLE))
        val power = getSystemService(Context.POWER_SERVICE) as PowerManager
        // The wake lock is created once and acquired without a timeout. It is held until
        // sessionEnded or onDestroy releases it, and a lock that is already held is reused.
        if (wakeLock == null) {
            wakeLock = power.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, WAKE_LOCK_TAG).also(PowerManager.WakeLock::acquire)
        }
        // A recorder is started at most once; a used one is replaced by a fresh one with its own
        // scope.
        if (recorderUsed) installRecorder()
        recorderUsed = true
        val recorder = recorder ?: return
        scope.launch {
            // A hub still closing must finish before a new one opens.
            runStartRecording(priorHubStop, erg, recorder)
        }
    }

    /**
     * Falls back to the address itself when no saved device has that address.
     */
    internal suspend fun ergNameOf(address: String): String =
        (application as TaktApp).settings.ergDevices.first()
            .firstOrNull { it.address == address }?.name ?: address

    /** One hub per address: the existing hub is reused for the same address,
     *  and a hub for another address is stopped and replaced. */
    @Synchronized
    internal fun hubFor(address: String): ErgHub {
        // Synchronized because the hub calls come from coroutines on Dispatchers.Default. The old
        // hub is stopped in the background, after any earlier shutdown, and the new one is returned
        // without waiting for that stop; staleHubStop lets later hub work and onDestroy wait.
        val current = hub
        if (current != null && hubAddress == address) return current
        current?.let { stale ->
            val prior = staleHubStop
            staleHubStop = hubScope.launch { EndRaceTailStopper(prior, this@RecordingService, stale).run() }
        }
        return hubFactory(listOf(address), hubScope, traceSink).also {
            hub = it
            hubAddress = address
        }
    }

    /** Binds the erg source to [adopted] and watches its link; a connection
     *  left idle past [idleDropMillis] is disconnected. */
    @Synchronized
    internal fun adoptHub(address: String, name: String, adopted: ErgHub) {
        // Rebinding the same hub under the same name does nothing, so the link watcher is not
        // restarted.
        if (boundHub === adopted && ergName == name) return
        boundHub = adopted
        ergName = name
        ergSource.bind(adopted.primary())
        // Only one watcher may run at a time; otherwise a stale watcher could abort a later
        // session.
        ergWatch?.cancel()
        ergWatch = scope.watchErgConnection(
            address = address,
            name = name,
            link = adopted.primary().link,
            sessionActive = sessionActive,
            publish = ErgConnectionPublisher(RecordingController),
            onIdleDrop = IdleDropDisconnect(this),
            dropAfterMillis = idleDropMillis,
        )
    }

    /**
     * Guarded by the same lock as the hub fields.
     */
    private var ergWatch: Job? = null

    /** Synchronized with [hubFor] and [adoptHub], so the hub fields stay
     *  consistent with each other. */
    @Synchronized
    private fun detachHub(): ErgHub? {
        ergWatch?.cancel()
        ergWatch = null
        ergSource.unbind()
        val closing = hub
        hub = null
        hubAddress = null
        boundHub = null
        ergName = null
        RecordingController.publishErgConnection(null)
        return closing
    }

    /** Forgets the erg connection, stops its hub and closes the trace. */
    internal suspend fun dropErgConnection() {
        // With no hub open, nothing is stopped and the trace is left as it is.
        val closing = detachHub() ?: return
        hubStopper(closing)
        closeTrace()
    }

    internal fun saveErgInfo(serial: String?, firmware: String?) {
        val app = application as TaktApp
        app.appScope.launch {
            ErgInfoSaver(app, serial, firmware)()
        }
    }

    /** Opens the erg connection while no session runs. Without an address or
     *  the Bluetooth grant, the service stops unless a hub is already open. */
    private fun connectErg(address: String?) {
        if (raceRequested || sessionActive.value) {
            Diag.w(TAG, "Ignoring an erg connect while a session or race is running")
            return
        }
        requestedSource = SessionSource.ERG
        if (address.isNullOrBlank() || !ergPermitted()) {
            runCatching { enterForeground(notification(RecorderState.IDLE)) }
                .onFailure { Diag.w(TAG, "Entering the foreground without Bluetooth permission failed", it) }
            // A hub that is already open keeps the service alive even when this connect is
            // refused.
            if (hub == null) stopSelf()
            return
        }
        runCatching { enterForeground(connectedNotification(ergName ?: address)) }
            .onFailure { Diag.w(TAG, "Entering the foreground for an erg connection failed", it) }
        val priorHubStop = endRaceTail()
        scope.launch {
            // Let a closing hub finish before the new one opens.
            ConnectErgTask(priorHubStop, this@RecordingService, address).run()
        }
    }

    /** Closes the erg connection while no session or race runs. */
    internal fun disconnectErg() {
        if (raceRequested || sessionActive.value) {
            Diag.w(TAG, "Ignoring an erg disconnect while a session or race is running")
            return
        }
        scope.launch {
            dropErgConnection()
            // Nothing left to run: leave the foreground.
            if (!raceRequested && !sessionActive.value && raceRecorder == null) {
                stopSelf()
            }
        }
    }

    /** Releases the wake lock; with an erg still connected the service stays
     *  in the foreground showing the connection, otherwise it stops. */
    private fun sessionEnded() {
        // The wake lock is dropped at the end of every session, so the next start acquires a new
        // one.
        sessionActive.value = false
        wakeLock?.takeIf { it.isHeld }?.release()
        wakeLock = null
        // Both fields are read again inside the branch; the elvis return covers ergName being
        // cleared between the check and the use.
        if (hub != null && ergName != null) {
            requestedSource = SessionSource.ERG
            runCatching { enterForeground(connectedNotification(ergName ?: return)) }
                .onFailure { Diag.w(TAG, "Returning to the erg connection notification failed", it) }
        } else {
            stopSelf()
        }
    }

    internal fun abortSession() {
        // With no hub, the session is ended and the service stops. Otherwise the session ends and
        // the service stays in the foreground showing the connection.
        if (hub == null) {
            sessionActive.value = false
            stopSelf()
        } else {
            sessionEnded()
        }
    }

    /**
     * Starts a race between at least two lanes. A race is refused without a
     * goal, or when it includes a real erg and Bluetooth is not granted; the
     * service then enters the foreground briefly and stops.
     */
    private fun startRace(intent: Intent) {
        val addresses = intent.getStringArrayExtra(EXTRA_RACE_ADDRESSES)?.toList().orEmpty()
        val goal = raceGoal(
            intent.getStringExtra(EXTRA_GOAL_TYPE),
            intent.getLongExtra(EXTRA_GOAL_VALUE, 0L),
        )
        val countdownSeconds = intent.getIntExtra(
            EXTRA_COUNTDOWN_SECONDS,
            DEFAULT_COUNTDOWN_SECONDS,
        )
        // The recorder state is checked as well as the flag, so a recorder still RECORDING also
        // blocks a race.
        val admissible = !raceRequested &&
            !sessionActive.value &&
            recorder?.state?.value?.session != SessionState.RECORDING
        if (!admissible) {
            Diag.w(TAG, "Ignoring a race start while a session or another race is running")
            return
        }
        requestedSource = SessionSource.ERG
        val count = addresses.size
        // Demo lanes need neither Bluetooth nor a hub. Only real addresses count toward the
        // permission check and the race hub.
        val realAddresses = addresses.filterNot { DemoLanes.isDemo(it) }
        // For example, one lane, a zero goal value, or a real erg without the Bluetooth grant each
        // refuses the race.
        if (count < 2 || goal == null ||
            (realAddresses.isNotEmpty() && !ergPermitted())
        ) {
            Diag.w(TAG, "Refusing an invalid race start")
            runCatching { enterForeground(notification(RecorderState.IDLE)) }
                .onFailure { Diag.w(TAG, "Entering the foreground for a refused race failed", it) }
            stopSelf()
            return
        }

        // Set before any suspension, so a second race or a session start arriving meanwhile is
        // refused.
        raceRequested = true
        val priorHubStop = endRaceTail()
        val activeScope = CoroutineScope(scope.coroutineContext + SupervisorJob(scope.coroutineContext[Job]))
        raceScope = activeScope
        enterForeground(notification(RecorderState.IDLE))
        val power = getSystemService(Context.POWER_SERVICE) as PowerManager
        if (wakeLock == null) {
            wakeLock = power.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, WAKE_LOCK_TAG)
                .also(PowerManager.WakeLock::acquire)
        }

        activeScope.launch {
            // The previous hub must be closed before the race hub opens. When every lane is a demo
            // lane, the hub is null and the race runs without one.
            runStartRace(priorHubStop, realAddresses, addresses, goal, countdownSeconds, activeScope)
        }
    }

    /** An unrecognised goal maps to null rather than to a guessed default: the
     *  race must not start against a goal nobody asked for. */
    private fun raceGoal(type: String?, value: Long): RaceGoal? = when {
        // A zero or negative value never starts a race. A distance is narrowed to Int, while a
        // time keeps the Long value.
        value <= 0 -> null
        type == GOAL_DISTANCE -> RaceGoal.Distance(value.toInt())
        type == GOAL_TIME -> RaceGoal.Time(value)
        else -> null
    }

    private fun stopRace() {
        val current = raceRecorder ?: return
        scope.launch {
            stopRaceRecorder(current)
        }
    }

    /** Keeps a finished race on screen for [RACE_END_DELAY_MILLIS], then ends
     *  it. Only the first call for the current race schedules the end. */
    @Synchronized
    internal fun onRaceDone(race: RaceRecorder) {
        // Callbacks from a race that has already been replaced are ignored. raceRequested is
        // cleared at once, so a new session or race may start during the end delay. endRaceTail
        // then cancels the pending end.
        if (raceRecorder !== race) return
        raceRequested = false
        // Repeated done calls for the same race schedule only one end.
        if (raceEndJob != null) return
        raceEndJob = scope.launch {
            delay(RACE_END_DELAY_MILLIS)
            // The race hub is not stopped here; onDestroy stops it after stopSelf.
            endRace()
        }
    }

    private fun endRace() {
        raceStateJob?.cancel()
        RecordingController.publishRace(null)
        stopSelf()
    }

    /** Tears down what is left of a race and returns the job stopping its
     *  hub, or the pending hub shutdown when there was no race. */
    @Synchronized
    private fun endRaceTail(): Job? {
        // With no race left, this returns the pending hub shutdown, which may be null. Callers
        // then wait for it either way.
        if (raceRecorder == null && raceHub == null) return staleHubStop
        raceEndJob?.cancel()
        raceEndJob = null
        raceStateJob?.cancel()
        raceStateJob = null
        raceScope?.cancel()
        raceScope = null
        raceRecorder = null
        val closingRaceHub = raceHub
        raceHub = null
        RecordingController.publishRace(null)
        // The race hub stops after any earlier hub shutdown has finished.
        val prior = staleHubStop
        val teardown = closingRaceHub?.let {
            hubScope.launch {
                EndRaceTailStopper(prior, this@RecordingService, it).run()
            }
        }
        return if (teardown != null) {
            staleHubStop = teardown
            teardown
        } else {
            prior
        }
    }

    /** Created only when tracing is enabled. */
    @Synchronized
    internal fun openTrace(enabled: Boolean) {
        closeTrace()
        if (!enabled) return
        // A trace file that cannot be created must not take the service down.
        val file = runCatching { ErgTraceFile(File(filesDir, TRACES_DIR), System::currentTimeMillis) }
            .onFailure { Diag.w(TAG, "Opening the erg trace file failed", it) }
            .getOrNull() ?: return
        traceFile = file
        traceSink.target = file
        (application as TaktApp).traceRecorder.setActiveErgLog(file.file)
    }

    @Synchronized
    private fun closeTrace() {
        // Silence the live sink before it is closed, so a callback arriving
        // after this line cannot write into a closed file.
        traceSink.target = ErgTraceSink.None
        traceFile?.let { (application as TaktApp).traceRecorder.clearActiveErgLog(it.file) }
        traceFile?.close()
        traceFile = null
    }

    // Re-enters the foreground with the current type: for a recording session
    // with its status, for an idle erg connection with the connection.
    private fun refreshForegroundType() {
        val status = recorder?.state?.value
        // Outside recording: an idle erg connection keeps the foreground with its connection
        // notification, and otherwise the service stops.
        if (status == null || status.session != SessionState.RECORDING) {
            if (hub != null && ergName != null && !sessionActive.value) {
                runCatching { enterForeground(connectedNotification(ergName ?: return)) }
                    .onFailure { Diag.w(TAG, "Refreshing the foreground type failed", it) }
            } else {
                stopSelf()
            }
            return
        }
        runCatching { enterForeground(notification(status)) }
            .onFailure {
                Diag.w(TAG, "Refreshing the foreground type failed", it)
                // A recording that cannot re-enter the foreground is stopped rather than left
                // running outside it.
                RecordingController.stop(this)
            }
    }

    private fun bluetoothGranted(): Boolean =
        checkSelfPermission(android.Manifest.permission.BLUETOOTH_CONNECT) == PackageManager.PERMISSION_GRANTED

    /** Before API 31 BLUETOOTH_CONNECT does not exist, so nothing needs granting. */
    private fun ergPermitted(): Boolean = Build.VERSION.SDK_INT < Build.VERSION_CODES.S || bluetoothGranted()

    internal fun enterForeground(notification: Notification) =
        foregroundStarter(notification, foregroundType(Build.VERSION.SDK_INT, bluetoothGranted(), requestedSource))

    /** Re-posts the notification when its text changes. */
    internal fun refreshNotification(status: RecorderState) {
        val text = contentText(status)
        // Only a change in text posts again. For example, 1210 m and 1249 m both read "1.2", so
        // the second snapshot is not posted.
        if (!postedTextGate.shouldPost(text)) return
        notificationManager().notify(NOTIFICATION_ID, notification(status))
    }

    /** The total outing distance in kilometres, or the race text during a race. */
    private fun contentText(status: RecorderState): String = if (raceRequested) {
        getString(R.string.notification_race_text)
    } else {
        getString(
            R.string.notification_text,
            String.format(Locale.ROOT, "%.1f", status.outingDistanceM / METERS_PER_KILOMETER),
        )
    }

    private fun notification(status: RecorderState): Notification =
        NotificationCompat.Builder(this, CHANNEL_ID)
            .setSmallIcon(android.R.drawable.ic_menu_mylocation)
            .setContentTitle(getString(R.string.notification_title))
            .setContentText(contentText(status))
            .setContentIntent(contentIntent())
            .setOngoing(true)
            .setOnlyAlertOnce(true)
            .setCategory(NotificationCompat.CATEGORY_SERVICE)
            .build()

    /** Names the connected erg instead of showing recording progress. */
    internal fun connectedNotification(name: String): Notification =
        NotificationCompat.Builder(this, CHANNEL_ID)
            .setSmallIcon(android.R.drawable.ic_menu_mylocation)
            .setContentTitle(getString(R.string.notification_title))
            .setContentText(getString(R.string.notification_erg_connected, name))
            .setContentIntent(contentIntent())
            .setOngoing(true)
            .setOnlyAlertOnce(true)
            .setCategory(NotificationCompat.CATEGORY_SERVICE)
            .build()

    /**
     * FLAG_IMMUTABLE is set so the intent cannot be filled in by others, and SINGLE_TOP reuses the
     * activity when it is already on top.
     */
    private fun contentIntent(): PendingIntent = PendingIntent.getActivity(
                this,
                0,
                Intent(this, MainActivity::class.java).addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP),
                PendingIntent.FLAG_IMMUTABLE,
            )

    private fun createChannel() {
        notificationManager().createNotificationChannel(
            NotificationChannel(
                CHANNEL_ID,
                getString(R.string.notification_channel),
                NotificationManager.IMPORTANCE_LOW, // shown without sound
            ),
        )
    }

    private fun notificationManager() = getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager

    companion object {
        const val ACTION_START = "se.selronex.takt.record.START"
        const val ACTION_REFRESH_TYPE = "se.selronex.takt.record.REFRESH_TYPE"
        const val ACTION_START_RACE = "se.selronex.takt.record.START_RACE"
        const val ACTION_STOP_RACE = "se.selronex.takt.record.STOP_RACE"
        const val ACTION_GO_RACE = "se.selronex.takt.record.GO_RACE"
        const val ACTION_CONNECT_ERG = "se.selronex.takt.record.CONNECT_ERG"
        const val ACTION_DISCONNECT_ERG = "se.selronex.takt.record.DISCONNECT_ERG"
        const val EXTRA_SOURCE = "se.selronex.takt.record.SOURCE"
        const val EXTRA_ERG_ADDRESS = "se.selronex.takt.record.ERG_ADDRESS"
        const val EXTRA_RACE_ADDRESSES = "se.selronex.takt.record.RACE_ADDRESSES"
        const val EXTRA_GOAL_TYPE = "se.selronex.takt.record.GOAL_TYPE"
        const val GOAL_DISTANCE = "DISTANCE"
        const val GOAL_TIME = "TIME"
        const val EXTRA_GOAL_VALUE = "se.selronex.takt.record.GOAL_VALUE"
        const val EXTRA_COUNTDOWN_SECONDS = "se.selronex.takt.record.COUNTDOWN_SECONDS"
        private const val DEFAULT_COUNTDOWN_SECONDS = 5
        private const val CHANNEL_ID = "recording"
        private const val NOTIFICATION_ID = 1
        private const val WAKE_LOCK_TAG = "takt:recording"
        private const val RACE_END_DELAY_MILLIS = 20_000L

        private const val TAG = "RecordingService"
        private const val TRACES_DIR = "traces"

        private const val METERS_PER_KILOMETER = 1000.0

        /** How long a split announcement is protected from being cut off. */
        private const val SPLIT_PROTECT_MILLIS = 4000L

        /** Extra buffer for race events, so emitting never waits on the collector. */
        private const val RACE_EVENT_BUFFER = 16

        fun intent(context: Context, action: String) =
            Intent(context, RecordingService::class.java).setAction(action)
    }
}
