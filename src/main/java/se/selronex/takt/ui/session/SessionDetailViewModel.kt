package se.selronex.takt.ui.session

import android.util.Log
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import java.util.concurrent.CancellationException
import kotlin.math.roundToInt
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.FlowPreview
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.debounce
import kotlinx.coroutines.flow.filter
import kotlinx.coroutines.flow.flowOn
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.receiveAsFlow
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.flow.update
import se.selronex.takt.core.erg.ErgKind
import se.selronex.takt.core.export.ExportSession
import se.selronex.takt.core.metrics.SessionSeries
import se.selronex.takt.core.metrics.StrokeSample
import se.selronex.takt.core.metrics.TrackSample
import se.selronex.takt.data.ExportMapper
import se.selronex.takt.data.PieceSpecJson
import se.selronex.takt.data.SessionDao

/**
 * Fixed list of boat class strings, ending with "other".
 */
val BOAT_CLASSES = listOf("1x", "2x", "2-", "4x", "4-", "8+", "other")

/**
 * State for the session detail screen.
 *
 * The header's boat and notes are the only editable fields: [meta] carries them as
 * a draft edited in place, and a changed draft is written back after a short quiet
 * period. A write still pending when the screen goes away is handed to the app scope.
 */
class SessionDetailViewModel(
  private val dao: SessionDao,
  private val id: Long,
  private val appScope: CoroutineScope,
  private val notesDebounceMillis: Long = NOTES_DEBOUNCE_MILLIS,
) : ViewModel() {

  companion object {
    private const val TAG = "SessionDetail"
    const val NOTES_DEBOUNCE_MILLIS = 500L
  }

  private val mutableState = MutableStateFlow<DetailUiState>(DetailUiState.Loading)

  /** The full state: Loading until the session is read, then Loaded or NotFound. */
  val state: StateFlow<DetailUiState> = mutableState

  /** The chart's inputs, set by [load] once the session has been read. */
  private val chartInputs = MutableStateFlow<ChartInputs?>(null)

  /**
   * The chart series, built off the main thread from [chartInputs]; null until the
   * session has loaded.
   */
  internal val chart: StateFlow<ChartData?> =
    chartInputs
      .map { inputs ->
        inputs?.let {
          ChartData(
            SessionSeries.rate(it.strokes),
            SessionSeries.heartRate(it.points),
            SessionSeries.split(it.points, it.paceDistanceM),
            it.blocks,
            SessionSeries.power(it.strokes),
            // Average power over the strokes that report one; null when none do.
            it.strokes.mapNotNull { stroke -> stroke.powerW }.takeIf { powers -> powers.isNotEmpty() }
              ?.average()?.roundToInt(),
          )
        }
      }.flowOn(Dispatchers.Default)
      .stateIn(viewModelScope, SharingStarted.Eagerly, null)

  private val mutableMeta = MutableStateFlow(SessionMeta(null, ""))

  /** The boat and notes draft edited by the header controls. */
  val meta: StateFlow<SessionMeta> = mutableMeta

  /**
   * Read by flush and onCleared, and written by write, which can run in appScope.
   */
  @Volatile
  private var lastWritten: SessionMeta? = null
  /**
   * Buffered, so send does not wait for a collector. receiveAsFlow hands each event to one
   * collector only.
   */
  private val deletedEvents = Channel<Unit>(Channel.BUFFERED)

  /** Emits once after this session is deleted. */
  val deleted: Flow<Unit> = deletedEvents.receiveAsFlow()

  init {
    viewModelScope.launch {
      val detail =
        try {
          load()
        } catch (cause: CancellationException) {
          throw cause
        } catch (cause: Exception) {
          Log.e(TAG, "Loading session $id failed", cause)
          null
        }
      // A missing row and a failed read both end as NotFound.
      if (detail == null) {
        mutableState.value = DetailUiState.NotFound
        return@launch
      }

      // The draft is seeded from the loaded row before the state turns Loaded; the seed
      // counts as already written, so it causes no write itself.
      val meta = SessionMeta(detail.session.boat, detail.session.notes.orEmpty())
      mutableMeta.value = meta
      mutableState.value = DetailUiState.Loaded(detail)
      // Never returns. It collects edits until viewModelScope is cancelled.
      persistEdits(meta)
    }
  }

  /**
   * Persists draft edits. A boat change is written at once, while notes edits share
   * one window that slides forward with each change and collapses to its last value.
   */
  @OptIn(FlowPreview::class)
  private suspend fun persistEdits(initial: SessionMeta) {
    // Set before collecting, so the loaded seed is filtered out and causes no write.
    lastWritten = initial
    // A notes change waits out the quiet period and is replaced by any newer draft, while a
    // boat-only change is written at once. lastWritten is read when each value arrives, so a draft
    // equal to the last write is dropped.
    mutableMeta
      .filter { it != lastWritten }
      .debounce { if (it.notes != lastWritten?.notes) notesDebounceMillis else 0L }
      .collect { write(it) }
  }

  private suspend fun write(meta: SessionMeta) {
    // A write that has started runs to the end even if the collecting scope is cancelled
    // mid-write.
    withContext(NonCancellable) {
      val result = runCatching {
        // Blank notes are stored as null, and load reads null back as "".
        dao.updateBoatAndNotes(id, meta.boat, meta.notes.ifBlank { null })
      }
      // Only a successful write moves lastWritten, so a failed draft still differs and flush or
      // onCleared tries it again.
      if (result.isSuccess) lastWritten = meta
      result.onFailure { cause -> Log.e(TAG, "Saving boat and notes for session $id failed", cause) }
    }
  }

  /** Reads the session with its pieces, blocks, track points and splits; null if it is gone. */
  private suspend fun load(): DetailState? {
    val session = dao.session(id) ?: return null
    val pieces =
      dao.pieces(id).map { piece ->
        PieceWithBlocks(
          piece,
          PieceSpecJson.decodeStored(piece.spec),
          dao.blocks(piece.id),
        )
      }
    val points = dao.trackPoints(id)
    val splits = dao.splits(id)
    val detail = DetailState(session, pieces, points, splits)

    // The chart inputs are published before the state turns Loaded.
    chartInputs.value = chartInputs(detail)
    return detail
  }

  /** Gathers the chart's inputs, with all times made relative to the session start. */
  private suspend fun chartInputs(detail: DetailState): ChartInputs {
    val start: Long = detail.session.startMillis
    // Strokes that fail to load leave the chart without them.
    val strokes =
      try {
        dao.strokes(id).map { stroke ->
          StrokeSample(
            timeMillis = stroke.timeMillis - start,
            rateSpm = stroke.rateSpm,
            powerW = stroke.powerW,
          )
        }
      } catch (cause: CancellationException) {
        throw cause
      } catch (cause: Exception) {
        Log.e(TAG, "Loading strokes for session $id failed", cause)
        emptyList()
      }
    val points =
      detail.points.map { point ->
        TrackSample(
          timeMillis = point.timeMillis - start,
          speedMps = point.speedMps,
          heartRate = point.heartRate,
        )
      }
    // Only closed work blocks are drawn.
    val blocks =
      detail.pieces
        .flatMap { piece -> piece.blocks }
        .filter { block -> block.work && block.endMillis != null }
        .map { block -> (block.startMillis - start)..(checkNotNull(block.endMillis) - start) }
    val paceDistanceM = (detail.session.ergKind ?: ErgKind.UNKNOWN).paceDistanceM
    return ChartInputs(strokes, points, blocks, paceDistanceM)
  }

  /** Selects the boat; selecting the boat already selected clears it. */
  fun setBoat(boat: String) {
    mutableMeta.update { it.copy(boat = if (it.boat == boat) null else boat) }
  }

  /** Replaces the notes in the draft. */
  fun setNotes(text: String) {
    mutableMeta.update { it.copy(notes = text) }
  }

  /**
   * Writes any edit still waiting out the debounce window. A no-op when the draft
   * matches the last write or the session has not loaded yet.
   */
  suspend fun flush() {
    val meta = mutableMeta.value
    // lastWritten is null until the session has loaded, so nothing is written before that.
    if (lastWritten?.let { it != meta } == true) write(meta)
  }

  /**
   * The session as the export envelope, flushed first so the export carries the edit
   * on screen, not the last write.
   */
  suspend fun loadExport(): ExportSession? {
    // The flush comes first, so ExportMapper reads the notes and boat as they are on screen.
    flush()
    return ExportMapper.load(dao, id)
  }

  /** Deletes the session, then signals [deleted]. */
  fun delete() {
    viewModelScope.launch {
      // The delete finishes even if the screen closes. The event is sent only after it completes.
      withContext(NonCancellable) { dao.deleteSession(id) }
      deletedEvents.send(Unit)
    }
  }

  /**
   * A draft not yet written is handed to the app scope, since the view model's own
   * scope is cancelled at this point.
   */
  override fun onCleared() {
    val meta = mutableMeta.value
    // Uses the same check as flush. The write runs in appScope and is not tied to this view model.
    if (lastWritten?.let { it != meta } == true) appScope.launch { write(meta) }
  }
}
