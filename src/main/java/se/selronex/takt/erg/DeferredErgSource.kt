/*
 * Presents one fixed ErgSource that forwards to a swappable underlying source held in a single
 * MutableStateFlow. Each flow is built with flatMapLatest over that holder, so rebinding cancels
 * collection from the old source and starts on the new one, while a null holder yields defaults or
 * an empty flow. The state properties are shared eagerly in the given scope, so they hold a
 * current value before anyone collects. Calls to program and release go to whichever source is
 * bound at the moment of the call.
 */
package se.selronex.takt.erg

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.emptyFlow
import kotlinx.coroutines.flow.flatMapLatest
import kotlinx.coroutines.flow.flowOf
import kotlinx.coroutines.flow.stateIn
import se.selronex.takt.core.erg.ErgForceCurve
import se.selronex.takt.core.erg.ErgKind
import se.selronex.takt.core.erg.ErgSample
import se.selronex.takt.core.erg.ErgStroke
import se.selronex.takt.core.erg.ErgStrokeExtra
import se.selronex.takt.record.ErgHint
import se.selronex.takt.record.ErgLink
import se.selronex.takt.record.ErgSource

/**
 * Stable [ErgSource] whose flows follow whichever source is currently bound. [bind] swaps in a
 * real source; [unbind] reverts to none — collectors keep collecting, just nothing.
 */
class DeferredErgSource(scope: CoroutineScope) : ErgSource {

    /**
     * Starts null, so until bind is called the state flows report CONNECTING, null and UNKNOWN.
     */
    private val target = MutableStateFlow<ErgSource?>(null)

    /**
     * Binding the same instance again emits nothing, since StateFlow skips equal values, so
     * existing collectors keep their current subscriptions.
     */
    fun bind(source: ErgSource) { target.value = source }
    fun unbind() { target.value = null }

    override val link: StateFlow<ErgLink> = target
        .flatMapLatest { it?.link ?: flowOf(ErgLink.CONNECTING) }
        .stateIn(scope, SharingStarted.Eagerly, ErgLink.CONNECTING)

    override val serial: StateFlow<String?> = target
        .flatMapLatest { it?.serial ?: flowOf(null) }
        .stateIn(scope, SharingStarted.Eagerly, null)

    override val kind: StateFlow<ErgKind> = target
        .flatMapLatest { it?.kind ?: flowOf(ErgKind.UNKNOWN) }
        .stateIn(scope, SharingStarted.Eagerly, ErgKind.UNKNOWN)

    override val hint: StateFlow<ErgHint?> = target
        .flatMapLatest { it?.hint ?: flowOf(null) }
        .stateIn(scope, SharingStarted.Eagerly, null)

    /**
     * With nothing bound this returns false without sending the frames.
     */
    override suspend fun program(frames: List<ByteArray>): Boolean =
        target.value?.program(frames) ?: false

    override suspend fun release() {
        target.value?.release()
    }

    /**
     * A collector gets items only while a source is bound, and a later bind resumes delivery
     * without collecting again.
     */
    override fun samples(): Flow<ErgSample> =
        target.flatMapLatest { it?.samples() ?: emptyFlow() }

    override fun strokes(): Flow<ErgStroke> =
        target.flatMapLatest { it?.strokes() ?: emptyFlow() }

    override fun strokeExtras(): Flow<ErgStrokeExtra> =
        target.flatMapLatest { it?.strokeExtras() ?: emptyFlow() }

    override fun forceCurves(): Flow<ErgForceCurve> =
        target.flatMapLatest { it?.forceCurves() ?: emptyFlow() }
}
