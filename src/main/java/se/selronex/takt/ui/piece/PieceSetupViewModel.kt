package se.selronex.takt.ui.piece

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.flowOf
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.update
import se.selronex.takt.core.piece.Metronome
import se.selronex.takt.core.piece.MetronomeMode
import se.selronex.takt.core.piece.PieceSpec
import se.selronex.takt.core.piece.Start
import se.selronex.takt.core.workout.Workout
import se.selronex.takt.core.workout.WorkoutStep
import se.selronex.takt.data.WorkoutDao
import se.selronex.takt.data.WorkoutJson
import se.selronex.takt.record.RecordingController
import se.selronex.takt.settings.SettingsStore

/**
 * Holds the piece of work being configured and persists the last choices so the setup
 * screen reopens on them.
 */
class PieceSetupViewModel(
  private val settings: SettingsStore,
  /** The most recent saved workout, if any. */
  private val lastWorkout: Flow<Workout?> = flowOf(null),
  private val onArmWorkout: (Workout) -> Unit = {},
  /** A step to seed the setup with. When set, the saved start and metronome prefs are not
   *  applied, so the seeded values are kept. */
  private val seed: WorkoutStep? = null,
  private val onArm: (PieceSpec, Start, Metronome?) -> Unit,
) : ViewModel() {
  // A seeded step fixes the initial fields; otherwise the defaults hold until the saved prefs
  // arrive.
  private val _state =
    MutableStateFlow(
      seed?.let(SetupState::from) ?: SetupState(),
    )

  val state: StateFlow<SetupState> = _state

  init {
    // Track the saved spec and the most recent workout.
    viewModelScope.launch {
      // Every emission of the saved spec replaces the current spec field, not just the first one.
      settings.lastPieceSpec.collect { saved -> _state.update { it.copy(lastPieceSpec = saved) } }
    }
    viewModelScope.launch {
      lastWorkout.collect { last -> _state.update { it.copy(lastWorkout = last) } }
    }

    // Apply the saved prefs only when nothing was seeded — a seeded setup keeps its own
    // values. Each pref lands only if the user hasn't touched that field yet, so a slow
    // read never clobbers an edit.
    if (seed == null) {
      viewModelScope.launch {
        val priorStart = settings.startMode.first()
        // The touched check sits inside update, so it reads the flag at the moment the saved start
        // would be written rather than when the read began.
        _state.update { if (startTouched) it else it.copy(startMode = priorStart) }
      }
      viewModelScope.launch {
        val prior = settings.lastMetronome.first()
        _state.update { if (metronomeTouched) it else it.copy(metronomeMode = prior) }
      }
    }
  }

  /** Whether the user has touched the metronome this session — so the persisted choice
   * doesn't land on top of (and erase) a choice they already made. */
  private var metronomeTouched = false

  /** Whether the user has already chosen a start, so a late prefs read doesn't overwrite it. */
  private var startTouched = false

  fun spec(): PieceSpec? = _state.value.spec()

  fun selectTab(tab: Tab) = _state.update { it.copy(tab = tab) }

  fun setDistanceMeters(value: Int?) = _state.update { it.copy(distanceMeters = value) }

  fun setTimeSeconds(value: Int?) = _state.update { it.copy(timeSeconds = value) }

  fun setIntervalCount(value: Int?) = _state.update { it.copy(intervalCount = value) }

  fun setIntervalWorkIsDistance(value: Boolean) =
    _state.update { it.copy(intervalWorkIsDistance = value) }

  fun setIntervalWorkMeters(value: Int?) = _state.update { it.copy(intervalWorkMeters = value) }

  fun setIntervalWorkSeconds(value: Int?) = _state.update { it.copy(intervalWorkSeconds = value) }

  fun setIntervalRestSeconds(value: Int?) = _state.update { it.copy(intervalRestSeconds = value) }

  fun setStartMode(value: Start) {
    // Set before the update so a pref read finishing afterwards sees the flag and keeps this
    // choice.
    startTouched = true
    _state.update { it.copy(startMode = value) }
  }

  fun setTargetSplitSeconds(value: Int?) = _state.update { it.copy(targetSplitSeconds = value) }

  fun setTargetSplitMalformed(value: Boolean) =
    _state.update { it.copy(targetSplitMalformed = value) }

  fun setTargetRateText(value: String) = _state.update { it.copy(targetRateText = value) }

  fun setMetronomeMode(value: MetronomeMode) {
    // Set before the update for the same reason as startTouched.
    metronomeTouched = true
    _state.update { it.copy(metronomeMode = value) }
  }

  /** The chosen step without persisting anything. Open and incomplete specs produce no step. */
  fun step(): WorkoutStep? {
    val s = _state.value
    // An incomplete spec and an Open spec both return null, so neither yields a step.
    val spec = s.spec()?.takeIf { it !is PieceSpec.Open } ?: return null
    return WorkoutStep(spec, restSeconds = 0, start = s.startFor(spec), metronome = s.metronomeMode)
  }

  /** Arms the most recent saved workout, if there is one. */
  fun armLastWorkout() {
    // Does nothing when no workout has been saved.
    _state.value.lastWorkout?.let(onArmWorkout)
  }

  /** Start the piece just described — persists the spec, start and metronome choices, then hands off. */
  suspend fun arm(): Boolean {
    val s = _state.value
    // Both checks must pass; canArm alone doesn't guarantee that spec() is non-null.
    if (!s.canArm()) return false
    val spec = s.spec() ?: return false
    // NonCancellable so navigating away can't drop the writes half-way.
    withContext(NonCancellable) {
      settings.setLastPieceSpec(spec)
      settings.setStartMode(s.startMode)
      settings.setLastMetronome(s.metronomeMode)
    }
    // The metronome passed on may be null, depending on what Metronome.of returns for this target
    // and mode.
    onArm(spec, s.startFor(spec), Metronome.of(spec.target, s.metronomeMode))
    return true
  }

  companion object {
    /**
     * The touch is launched on the scope passed in, not viewModelScope, so clearing this view
     * model doesn't cancel it.
     */
    fun create(
      settings: SettingsStore,
      workoutDao: WorkoutDao,
      scope: CoroutineScope,
      seed: WorkoutStep? = null,
    ): PieceSetupViewModel =
      PieceSetupViewModel(
        settings = settings,
        // The first workout the DAO reports, if any.
        lastWorkout = workoutDao.observeAll().map { entities -> entities.firstOrNull()?.let(WorkoutJson::toWorkout) },
        // Arm the workout, then record when it was last used.
        onArmWorkout = { workout ->
          RecordingController.armWorkout(workout)
          scope.launch { workoutDao.touch(workout.id, System.currentTimeMillis()) }
        },
        seed = seed,
        onArm = { spec, start, metronome -> RecordingController.armPiece(spec, start, metronome) },
      )
  }
}
