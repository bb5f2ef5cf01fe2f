package se.selronex.takt.erg

import java.util.UUID
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.cancelAndJoin
import kotlinx.coroutines.channels.BufferOverflow
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asSharedFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withTimeoutOrNull
import se.selronex.takt.core.diag.ErgTraceKind
import se.selronex.takt.core.diag.ErgTraceSink
import se.selronex.takt.core.erg.Csafe
import se.selronex.takt.core.erg.ErgForceCurve
import se.selronex.takt.core.erg.ErgForceCurveAssembler
import se.selronex.takt.core.erg.ErgKind
import se.selronex.takt.core.erg.ErgSample
import se.selronex.takt.core.erg.ErgSampleAssembler
import se.selronex.takt.core.erg.ErgStroke
import se.selronex.takt.core.erg.ErgStrokeExtra
import se.selronex.takt.core.erg.Pm5Message
import se.selronex.takt.core.erg.Pm5Parser
import se.selronex.takt.core.erg.Pm5Uuids
import se.selronex.takt.diag.Diag
import se.selronex.takt.record.ErgHint
import se.selronex.takt.record.ErgLink
import se.selronex.takt.record.ErgSource

/**
 * Session with a PM5: a loop that runs one connection at a time with a growing
 * wait and, once the link is up, enables notifications through mux (or one by one)
 * and asks for 250 ms between samples. A failed service discovery is signalled
 * through [hint]. The machine type is reported through [kind].
 *
 * @param onInfo called with the serial number and firmware version after
 * connecting.
 */
class Pm5Session(
    private val factory: GattFacadeFactory,
    private val scope: CoroutineScope,
    private val queue: GattQueue = GattQueue(),
    private val sink: ErgTraceSink = ErgTraceSink.None,
    private val onInfo: (serial: String?, firmware: String?) -> Unit = { _, _ -> },
) : ErgSource {

    private val samples = buffer<ErgSample>()
    private val strokes = buffer<ErgStroke>()
    private val strokeExtras = buffer<ErgStrokeExtra>()
    private val forceCurves = buffer<ErgForceCurve>()

    private val linkState = MutableStateFlow(ErgLink.CONNECTING)
    private val serialState = MutableStateFlow<String?>(null)
    private val hintState = MutableStateFlow<ErgHint?>(null)
    private val kindState = MutableStateFlow(ErgKind.UNKNOWN)

    private val assembler = ErgSampleAssembler()
    private val curves = ErgForceCurveAssembler()

    /** Lets only one programming at a time go to the PM5. */
    private val programLock = Mutex()

    override val link: StateFlow<ErgLink> = linkState.asStateFlow()
    override val serial: StateFlow<String?> = serialState.asStateFlow()
    override val hint: StateFlow<ErgHint?> = hintState.asStateFlow()
    override val kind: StateFlow<ErgKind> = kindState.asStateFlow()

    override fun samples(): Flow<ErgSample> = samples.asSharedFlow()
    override fun strokes(): Flow<ErgStroke> = strokes.asSharedFlow()
    override fun strokeExtras(): Flow<ErgStrokeExtra> = strokeExtras.asSharedFlow()
    override fun forceCurves(): Flow<ErgForceCurve> = forceCurves.asSharedFlow()

    /** Last PM5 workout state byte read (for programming); null at each connection attempt. */
    @Volatile private var lastWorkoutState: Int? = null

    @Volatile private var active = false
    @Volatile private var facade: GattFacade? = null

    /** Reply notifications on the control channel are enabled on this connection. */
    @Volatile private var controlReplies = false

    /** The notification awaited by a PM5 programming in progress, otherwise null. */
    @Volatile private var replyWaiter: CompletableDeferred<ByteArray>? = null
    private var job: Job? = null

    // A second start() while active does not launch another loop.
    @Synchronized
    fun start() {
        if (active) return
        active = true
        job = scope.launch { loop() }
    }

    suspend fun stop() {
        active = false
        // release() runs while the job is still live. After cancelAndJoin the facade is null and
        // release() would do nothing. active is cleared first so the loop does not reconnect.
        release()
        job?.cancelAndJoin()
        job = null
        // The cancelled loop never reaches its own LOST, so the closed link is reported here.
        setLink(ErgLink.LOST)
    }

    override suspend fun release() {
        val gatt = facade ?: return
        // The screen frame is only sent on a configured link. Any failure other than cancellation
        // is ignored.
        if (linkState.value != ErgLink.CONNECTED) return
        try {
            writeFrame(gatt, Csafe.setScreenState(Csafe.SCREEN_WORKOUT, Csafe.SCREEN_VALUE_GO_TO_MAIN))
        } catch (ce: CancellationException) {
            // Cancellation is rethrown so stop() can cancel the loop through this call.
            throw ce
        } catch (e: Exception) {
            // Best effort.
        }
    }

    override suspend fun program(frames: List<ByteArray>): Boolean = programLock.withLock {
        val gatt = facade ?: return@withLock false
        if (linkState.value != ErgLink.CONNECTED || !controlReplies) return@withLock false
        return@withLock try {
            // A workout in progress must first be sent to the main menu; a
            // workout already finished (or not yet begun) is left alone.
            // After that there is a short wait; reaching the main menu is
            // not confirmed.
            val state = lastWorkoutState
            // A null state means no status has arrived since this connection began, so the PM5 is
            // assumed to be mid-workout and sent to the main menu first.
            if (state == null ||
                (state != WORKOUT_WAIT_TO_BEGIN && state !in WORKOUT_FINISHED_STATES)
            ) {
                release()
                delay(GO_TO_MAIN_SETTLE_MILLIS)
            }
            // all() stops at the first rejected frame, so the frames after it are never sent.
            frames.all { sendAndAwaitReply(gatt, it) }
        } catch (ce: CancellationException) {
            throw ce
        } catch (e: Exception) {
            Diag.w(TAG, "Programming the PM5 failed", e)
            sink.event(
                ErgTraceKind.ERROR,
                null,
                null,
                "${e.javaClass.simpleName} ${e.message ?: ""}".trimEnd(),
            )
            false
        }
    }

    /**
     * Writes a CSAFE frame and waits for the PM5's reply notification. The reply is OK when
     * the previous status is zero; a rejected or unanswered frame is never counted
     * as a success.
     */
    private suspend fun sendAndAwaitReply(gatt: GattFacade, frame: ByteArray): Boolean {
        val waiter = CompletableDeferred<ByteArray>()
        // The waiter is published before the write, so a reply that arrives while the chunks are
        // still being written is kept by the deferred and not lost.
        replyWaiter = waiter
        try {
            if (!writeFrame(gatt, frame)) return rejected("write failed")
            val reply = withTimeoutOrNull(REPLY_TIMEOUT_MILLIS) { waiter.await() }
                ?: return rejected("no reply")
            val parsed = Csafe.reply(reply) ?: return rejected("unreadable reply")
            return if (parsed.prevStatus == 0) true
                else rejected("status ${parsed.prevStatus}")
        } finally {
            // Cleared on every exit, including timeout and cancellation, so a reply that arrives
            // with no frame pending completes nothing.
            replyWaiter = null
        }
    }

    private fun rejected(reason: String): Boolean {
        Diag.w(TAG, "PM5 programming frame failed: $reason")
        sink.event(
            ErgTraceKind.ERROR,
            Pm5Uuids.CONTROL_NOTIFY,
            null,
            reason,
        )
        return false
    }

    /** Writes a whole CSAFE frame in chunks through the queue; false as soon as a chunk fails. */
    private suspend fun writeFrame(gatt: GattFacade, frame: ByteArray): Boolean {
        sink.event(ErgTraceKind.WRITE, Pm5Uuids.CONTROL_WRITE, frame, "frame")
        // Chunks are written in order, and the write stops at the first chunk that fails.
        return Csafe.chunk(frame).all { chunk ->
            queue.run { gatt.write(Pm5Uuids.CONTROL_WRITE, chunk) }
        }
    }

    private suspend fun loop() {
        var attempt = 0
        while (active) {
            setLink(ErgLink.CONNECTING)
            // Only a link that got through set-up resets the backoff; failed connects keep
            // escalating it.
            if (attempt()) attempt = 0
            setLink(ErgLink.LOST)
            if (!active) return
            // The backoff index is capped at the last entry. After a link that reached set-up,
            // attempt is 0 and the wait is 1 s; later failures wait 2, 4, 8, then 8 s from then
            // on.
            delay(BACKOFF_MILLIS[attempt.coerceAtMost(BACKOFF_MILLIS.lastIndex)])
            attempt++
        }
    }

    /** Runs one connection until it drops; returns whether it reached configuration. */
    private suspend fun attempt(): Boolean {
        // A status byte from the previous link must not steer programming on this one.
        lastWorkoutState = null
        val down = CompletableDeferred<Unit>()
        val gatt = factory.create(
            object : GattListener {
                override fun onNotification(characteristic: UUID, value: ByteArray) =
                    this@Pm5Session.onNotification(characteristic, value)
                override fun onDisconnected() {
                    down.complete(Unit)
                }
            },
            sink,
        )
        facade = gatt
        return try {
            // "!= true" treats both a timeout (null) and a false result as failure.
            if (withTimeoutOrNull(CONNECT_TIMEOUT_MILLIS) { gatt.connect() } != true) {
                Diag.w(TAG, "Connecting to the PM5 failed")
                return false
            }
            gatt.requestHighPriority()
            if (withTimeoutOrNull(DISCOVER_TIMEOUT_MILLIS) { gatt.discoverServices() } != true) {
                Diag.w(TAG, "Service discovery failed, the PM5 may need bonding")
                hintState.value = ErgHint.BOND
                return false
            }
            // This runs before notifications are enabled, so a half-built curve from the previous
            // link is not joined to new data.
            resetCurves()
            if (!setUp(gatt)) {
                Diag.w(TAG, "PM5 set-up failed")
                return false
            }
            hintState.value = null
            setLink(ErgLink.CONNECTED)
            // This suspends until the listener reports a disconnect. The session then counts as
            // having reached configuration.
            down.await()
            true
        } catch (ce: CancellationException) {
            throw ce
        } catch (e: Exception) {
            Diag.w(TAG, "PM5 session attempt failed", e)
            sink.event(
                ErgTraceKind.ERROR,
                null,
                null,
                "${e.javaClass.simpleName} ${e.message ?: ""}".trimEnd(),
            )
            false
        } finally {
            // The facade is cleared before disconnecting, so program() and release() return early
            // instead of using a closing link.
            facade = null
            gatt.disconnect()
            gatt.close()
        }
    }

    private suspend fun setUp(gatt: GattFacade): Boolean {
        // If the read fails or the text is blank, the serial from an earlier connection is kept.
        serialState.value = readText(gatt, Pm5Uuids.SERIAL) ?: serialState.value
        val firmware = readText(gatt, Pm5Uuids.FIRMWARE)
        onInfo(serialState.value, firmware)
        // A failed sample-rate request is only logged; the session continues at the PM5's own
        // rate.
        if (!queue.run { gatt.write(Pm5Uuids.SAMPLE_RATE, Pm5Uuids.sampleRateWrite(SAMPLE_RATE_250_MS)) }) {
            Diag.w(TAG, "Setting the PM5 sample rate failed")
        }
        // With mux, the individual status and stroke channels are not enabled.
        if (gatt.hasCharacteristic(Pm5Uuids.MUX)) {
            if (!enable(gatt, Pm5Uuids.MUX)) return false
        } else {
            INDIVIDUAL.forEach { uuid ->
                if (gatt.hasCharacteristic(uuid) && !enable(gatt, uuid)) return false
            }
        }
        // The force curve is enabled separately, even when mux is present.
        if (gatt.hasCharacteristic(Pm5Uuids.FORCE_CURVE) && !enable(gatt, Pm5Uuids.FORCE_CURVE)) {
            return false
        }
        // Programming needs PM5 replies; without them the machine is treated as read-only.
        controlReplies = gatt.hasCharacteristic(Pm5Uuids.CONTROL_NOTIFY) &&
            enable(gatt, Pm5Uuids.CONTROL_NOTIFY)
        // With controlReplies false, program() always returns false.
        if (!controlReplies) {
            Diag.w(TAG, "PM5 reply notifications unavailable, programming disabled")
        }
        return true
    }

    /** Enables notifications for [uuid] through the queue; true if that succeeded. */
    private suspend fun enable(gatt: GattFacade, uuid: UUID): Boolean =
        queue.run { gatt.enableNotify(uuid) }

    private suspend fun readText(gatt: GattFacade, uuid: UUID): String? = try {
        // Leading and trailing control characters and spaces are trimmed; an empty result becomes
        // null.
        queue.run { gatt.read(uuid) }
            ?.let { String(it, Charsets.UTF_8).trim { c -> c <= ' ' } }
            ?.takeIf { it.isNotEmpty() }
    } catch (ce: CancellationException) {
        throw ce
    } catch (e: Exception) {
        null
    }

    private fun setLink(state: ErgLink) {
        linkState.value = state
        Diag.i(TAG, "PM5 link ${state.name}")
        sink.event(ErgTraceKind.LINK, null, null, state.name)
    }

    /** We (re)connect while a notification callback may be in flight. */
    @Synchronized
    private fun resetCurves() = curves.reset()

    // This shares the instance monitor with resetCurves, so a reset never interleaves with curve
    // assembly from a notification.
    @Synchronized
    private fun onNotification(uuid: UUID, value: ByteArray) {
        when (uuid) {
            Pm5Uuids.MUX -> Pm5Parser.muxed(value)?.let { route(it) }
            Pm5Uuids.STATUS -> Pm5Parser.status(value)?.let { route(Pm5Message.Status(it)) }
            Pm5Uuids.STATUS1 -> Pm5Parser.status1(value)?.let { route(Pm5Message.Status1(it)) }
            Pm5Uuids.STATUS2 -> Pm5Parser.status2(value)?.let { route(Pm5Message.Status2(it)) }
            Pm5Uuids.STROKE -> Pm5Parser.stroke(value)?.let { route(Pm5Message.Stroke(it)) }
            Pm5Uuids.STROKE_EXTRA -> Pm5Parser.strokeExtra(value)?.let { route(Pm5Message.StrokeExtra(it)) }
            // add() yields null until a curve is complete, and only complete curves are routed.
            Pm5Uuids.FORCE_CURVE -> curves.add(value)?.let { route(Pm5Message.ForceCurve(it)) }
            Pm5Uuids.CONTROL_NOTIFY -> {
                sink.event(ErgTraceKind.REPLY, uuid, value, "")
                // A lone zero byte does not count as a reply to a waiting programming.
                if (value.size != 1 || value[0].toInt() != 0) {
                    // complete() on an already completed deferred has no effect, so only the first
                    // qualifying reply per frame is used.
                    replyWaiter?.complete(value)
                }
            }
        }
    }

    private fun route(msg: Pm5Message) {
        when (msg) {
            is Pm5Message.Status -> {
                lastWorkoutState = msg.value.workoutState
                // A sample is only emitted when the assembler returns one for this status.
                assembler.onStatus(msg.value)?.let { samples.tryEmit(it) }
            }
            is Pm5Message.Status1 -> {
                assembler.onStatus1(msg.value)
                msg.value.machineType?.let { kindState.value = ErgKind.of(it) }
            }
            is Pm5Message.Status2 -> assembler.onStatus2(msg.value)
            is Pm5Message.Stroke -> {
                // A new stroke starts a new force curve.
                curves.reset()
                // tryEmit on these buffers never suspends the notification callback.
                strokes.tryEmit(msg.value)
            }
            is Pm5Message.StrokeExtra -> {
                assembler.onStrokeExtra(msg.value)
                strokeExtras.tryEmit(msg.value)
            }
            is Pm5Message.ForceCurve -> forceCurves.tryEmit(msg.value)
            // Splits and the summary are not used here.
            is Pm5Message.Split, is Pm5Message.SplitExtra, is Pm5Message.Summary -> Unit
        }
    }

    companion object {
        private const val TAG = "Pm5Session"

        /**
         * There is no replay, so a late collector misses earlier values. A collector that falls
         * more than 256 items behind loses the oldest ones.
         */
        private fun <T> buffer() =
            MutableSharedFlow<T>(extraBufferCapacity = 256, onBufferOverflow = BufferOverflow.DROP_OLDEST)

        /** 250 ms between notifications. */
        const val SAMPLE_RATE_250_MS = 2

        /** The PM5 workout state bytes for "wait to begin" and "workout finished" (10-13). */
        private const val WORKOUT_WAIT_TO_BEGIN = 0
        /**
         * The range is inclusive, covering 10, 11, 12 and 13.
         */
        private val WORKOUT_FINISHED_STATES = 10..13

        /** Pause after the main menu before frames may be sent. */
        const val GO_TO_MAIN_SETTLE_MILLIS = 300L

        /** How long a frame waits for the PM5's reply. */
        const val REPLY_TIMEOUT_MILLIS = 1000L

        const val CONNECT_TIMEOUT_MILLIS = 30_000L
        const val DISCOVER_TIMEOUT_MILLIS = 10_000L

        private val INDIVIDUAL = listOf(
            Pm5Uuids.STATUS,
            Pm5Uuids.STATUS1,
            Pm5Uuids.STATUS2,
            Pm5Uuids.STROKE,
            Pm5Uuids.STROKE_EXTRA,
        )

        val BACKOFF_MILLIS = longArrayOf(1_000, 2_000, 4_000, 8_000)
    }
}
