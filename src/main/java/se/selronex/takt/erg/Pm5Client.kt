package se.selronex.takt.erg

import android.content.Context
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.StateFlow
import se.selronex.takt.core.diag.ErgTraceSink
import se.selronex.takt.core.erg.ErgForceCurve
import se.selronex.takt.core.erg.ErgKind
import se.selronex.takt.core.erg.ErgSample
import se.selronex.takt.core.erg.ErgStroke
import se.selronex.takt.core.erg.ErgStrokeExtra
import se.selronex.takt.record.ErgHint
import se.selronex.takt.record.ErgLink
import se.selronex.takt.record.ErgSource

/**
 * Connects to one Concept2 PM5 over BLE and exposes it as an [ErgTestClient] and an [ErgSource].
 *
 * It is a thin shim over the shared [Pm5Session] engine; by default the session talks to the monitor through an
 * [AndroidGattFacade] bound to [address].
 */
class Pm5Client(
    context: Context,
    val address: String,
    scope: CoroutineScope,
    sink: ErgTraceSink = ErgTraceSink.None,
    onInfo: (serial: String?, firmware: String?) -> Unit = { _, _ -> },
    queue: GattQueue = GattQueue(),
    private val session: Pm5Session = Pm5Session(
        factory = { listener, gattSink -> AndroidGattFacade(context.applicationContext, address, listener, gattSink) },
        scope = scope,
        queue = queue,
        sink = sink,
        onInfo = onInfo,
    ),
) : ErgTestClient, ErgSource {
    /** Begin connecting. */
    override fun start() = session.start()

    /** Disconnect and release the connection. */
    override suspend fun stop() = session.stop()

    /** Every per-stroke force curve the monitor produces. */
    override fun forceCurves(): Flow<ErgForceCurve> = session.forceCurves()

    /** Real-time hint labels. */
    override val hint: StateFlow<ErgHint?>
        get() = session.hint

    /** The resolved machine family. */
    override val kind: StateFlow<ErgKind>
        get() = session.kind

    /** Connection state. */
    override val link: StateFlow<ErgLink>
        get() = session.link

    /** The monitor's serial, once read. */
    override val serial: StateFlow<String?>
        get() = session.serial

    /** Stream PM5 programming frames; returns whether programming succeeded. */
    override suspend fun program(frames: List<ByteArray>): Boolean = session.program(frames)

    /** End the controlled session and let the PM5 run freely again. */
    override suspend fun release() = session.release()

    /** Live [ErgSample]s. */
    override fun samples(): Flow<ErgSample> = session.samples()

    /** [ErgStrokeExtra] stream. */
    override fun strokeExtras(): Flow<ErgStrokeExtra> = session.strokeExtras()

    /** Per-stroke [ErgStroke] summaries. */
    override fun strokes(): Flow<ErgStroke> = session.strokes()
}
