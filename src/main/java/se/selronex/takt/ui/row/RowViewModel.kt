package se.selronex.takt.ui.row

import android.content.Context
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.emptyFlow
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.launch
import se.selronex.takt.core.SessionSource
import se.selronex.takt.core.erg.ForceProfiles
import se.selronex.takt.core.erg.ForceUnit
import se.selronex.takt.core.metrics.Field
import se.selronex.takt.core.metrics.SpeedUnit
import se.selronex.takt.core.metrics.next
import se.selronex.takt.core.piece.Metronome
import se.selronex.takt.core.piece.PieceEvent
import se.selronex.takt.core.piece.PieceSpec
import se.selronex.takt.core.piece.PieceState
import se.selronex.takt.core.piece.Start
import se.selronex.takt.core.stroke.StrokeProfiles
import se.selronex.takt.record.RecorderState
import se.selronex.takt.record.RecordingController
import se.selronex.takt.settings.RowTheme
import se.selronex.takt.settings.SettingsStore

/**
 * The live-row state for the screen: recorder state, the layout editor
 * and the display settings. Recording actions are delegated through the
 * given collaborators, normally wired to RecordingController by [create].
 */
@Suppress(
    "TooManyFunctions",
    "LongParameterList",
)
class RowViewModel(
    private val settings: SettingsStore,
    /** The recorder's state; [RecordingController.state]. */
    val state: StateFlow<RecorderState>,
    /** Stop recording; [RecordingController.stop]. */
    private val stop: () -> Unit,
    /** Abandon the piece; [RecordingController.abandonPiece]. */
    private val abandonPiece: () -> Unit,
    /** Arm a Piece; [RecordingController.armPiece]. */
    private val armPiece: (PieceSpec, Start, Metronome?) -> Unit = { _, _, _ -> },
    /** The small button: pause, or abandon alone; [RecordingController.pauseOrAbandonPiece]. */
    private val pauseOrAbandonPiece: () -> Unit = {},
    /** Resume a paused Piece; [RecordingController.resumePiece]. */
    private val resumePiece: () -> Unit = {},
    /** Events of the piece driver; [RecordingController.events]. */
    val events: Flow<PieceEvent> = emptyFlow(),
    /** The captured stroke profiles; [RecordingController.profiles]. */
    val profiles: () -> StrokeProfiles? = { null },
    /** The erg force profiles; [RecordingController.forceProfiles]. */
    val forceProfiles: () -> ForceProfiles? = { null },
) : ViewModel() {
    /**
     * Live-row layout edits, keyed by the arena (erg or not) they were
     * made in, so an edit made in one arena isn't applied to the other.
     */
    private val edited = MutableStateFlow<Pair<Boolean, List<Field>>?>(null)

    /** Whether the live row is the erg row: the recording's source is the erg. */
    private val ergSession = state.map { it.source == SessionSource.ERG }.distinctUntilChanged()

    /** The live-row layout — the erg layout for an erg session. */
    val layout =
        combine(edited, settings.rowLayout, settings.ergRowLayout, ergSession) {
                // A layout edit wins only while its arena matches the session's. Otherwise the
                // stored layout for the current arena is used. Until all four flows have emitted,
                // the state stays null.
                edit,
                boat,
                erg,
                onErg,
            ->
            (edit?.takeIf { it.first == onErg }?.second ?: if (onErg) erg else boat)
        }.stateIn(viewModelScope, SharingStarted.Eagerly, null)
    /** The live-view unit toggle. */
    val unit =
        settings
            .speedUnit
            .stateIn(viewModelScope, SharingStarted.Eagerly, SpeedUnit.MPS)

    /** Raise the screen brightness; defaults on, edited in Settings. */
    val brightnessBoost =
        settings
            .brightnessBoost
            .stateIn(viewModelScope, SharingStarted.Eagerly, true)

    /** Light or dark row; defaults dark, edited in Settings. */
    val rowTheme =
        settings
            .rowTheme
            .stateIn(viewModelScope, SharingStarted.Eagerly, RowTheme.DARK)

    /** The erg force unit; defaults N, edited in Settings. */
    val forceUnit =
        settings
            .forceUnit
            .stateIn(viewModelScope, SharingStarted.Eagerly, ForceUnit.N)

    /** Color the left accent bar per zone; defaults on, edited in Settings. */
    val rowAccents =
        settings
            .rowAccents
            .stateIn(viewModelScope, SharingStarted.Eagerly, true)

    /**
     * Piece-performance focus metric; defaults to rate, cycled live in
     * the row and persisted to the settings.
     */
    private val focusEdited = MutableStateFlow<Field?>(null)
    // The initial value is RATE until settings.focusField first emits.
    val focusField =
        combine(focusEdited, settings.focusField) { edit, fromSettings ->
            edit ?: fromSettings
        }.stateIn(viewModelScope, SharingStarted.Eagerly, Field.RATE)

    /**
     * Whether the battery banner has been dismissed; read
     * asynchronously, so defaults true — the banner appears only once
     * we know it should.
     */
    val batteryBannerDismissed =
        settings
            .batteryBannerDismissed
            .stateIn(viewModelScope, SharingStarted.Eagerly, true)

    /** Dismiss the battery banner for good. */
    fun dismissBatteryBanner() {
        // Once the stored flag becomes true, batteryBannerDismissed follows it.
        viewModelScope.launch { settings.setBatteryBannerDismissed(true) }
    }

    /** Rotate the tile's metric and persist. */
    fun cycleField(index: Int) {
        // Edits are dropped until the layout has loaded, since currentLayout() is null before
        // then.
        val current = currentLayout() ?: return
        // An index outside the row is ignored.
        val tile = current.getOrNull(index) ?: return
        // Skip metrics already on the row.
        val next =
            generateSequence(tile.next()) { it.next() }
                .take(Field.entries.size)
                .firstOrNull { it !in current }
                ?: return
        // Reached only if some metric not already on the row turned up within one pass of
        // Field.entries. The take() bound ends the search when every metric is already shown, and
        // the method then returns without persisting. Only the tapped tile changes.
        persist(current.toMutableList().also { it[index] = next })
    }

    /** Rotate the focus metric and persist it. */
    fun cycleFocusField() {
        // The local edit is read first because focusField updates through stateIn and can lag a
        // tap that came just before. Two quick taps then advance two steps instead of repeating
        // one.
        val next = (focusEdited.value ?: focusField.value).next()
        // The row updates at once; the settings write finishes later. From here on, the local edit
        // overrides the stored value for this ViewModel's life.
        focusEdited.value = next
        viewModelScope.launch { settings.setFocusField(next) }
    }

    fun setTileCount(count: Int) {
        val current = currentLayout() ?: return
        persist(RowLayouts.resize(current, count))
    }

    fun setField(index: Int, field: Field) {
        val current = currentLayout() ?: return
        persist(RowLayouts.replace(current, index, field))
    }

    /** Stop recording the current log. */
    fun stopRecording() = stop()

    /** Abandon the piece. */
    fun abandon() = abandonPiece()

    /**
     * Tap the big Row control: resumes a paused Piece, or arms an Open
     * Piece starting at the first stroke. The pause button pauses or
     * abandons; a disabled button does nothing.
     */
    fun row() {
        // One snapshot, so rowButton and the Paused check see the same state.
        val state = state.value
        when (rowButton(state)) {
            RowButton.ROW -> {
                // While paused, ROW resumes the piece and never arms a new one.
                if (state.piece is PieceState.Paused) {
                    resumePiece()
                } else {
                    viewModelScope.launch {
                        val spec = PieceSpec.Open()
                        // Save the spec before arming the piece.
                        settings.setLastPieceSpec(spec)
                        // The piece is armed only after setLastPieceSpec returns. A save that
                        // throws leaves it unarmed.
                        armPiece(spec, Start.FIRST_STROKE, null)
                    }
                }
            }
            RowButton.PAUSE -> pauseOrAbandonPiece()
            RowButton.DISABLED -> {}
        }
    }
    // Edits target the current arena: the erg row during an erg session,
    // the boat row otherwise.
    private fun onErg() = state.value.source == SessionSource.ERG

    // An edit made in the other arena is ignored here, so the stored layout is used instead.
    private fun currentLayout(): List<Field>? {
        val onErg = onErg()
        return edited.value?.takeIf { it.first == onErg }?.second ?: layout.value
    }

    private fun persist(fields: List<Field>) {
        // The arena is read once. The settings write then goes to the same layout as the local
        // edit even if the source changes before the coroutine runs.
        val onErg = onErg()
        // Set before the async write, so a following edit builds on this list without waiting for
        // settings to emit it back.
        edited.value = onErg to fields
        viewModelScope.launch {
            if (onErg) {
                settings.setErgRowLayout(fields)
            } else {
                settings.setRowLayout(fields)
            }
        }
    }

    companion object {
        /** Wire the controller's collaborators into the VM. */
        fun create(context: Context, settings: SettingsStore): RowViewModel {
            // The application context is captured so the stop lambda held by the ViewModel keeps
            // no Activity alive.
            val applicationContext = context.applicationContext
            return RowViewModel(
                settings = settings,
                state = RecordingController.state,
                stop = {
                    RecordingController.stop(applicationContext)
                },
                abandonPiece = { RecordingController.abandonPiece() },
                armPiece = RecordingController::armPiece,
                pauseOrAbandonPiece = RecordingController::pauseOrAbandonPiece,
                resumePiece = RecordingController::resumePiece,
                events = RecordingController.events,
                profiles = { RecordingController.profiles },
                forceProfiles = { RecordingController.forceProfiles },
            )
        }
    }
}
