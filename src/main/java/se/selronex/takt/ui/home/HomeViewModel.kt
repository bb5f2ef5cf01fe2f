package se.selronex.takt.ui.home

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.launch
import se.selronex.takt.core.workout.Workout
import se.selronex.takt.data.SessionDao
import se.selronex.takt.data.WorkoutDao
import se.selronex.takt.data.WorkoutJson
import se.selronex.takt.data.entities.SessionEntity
import se.selronex.takt.record.ErgConnection
import se.selronex.takt.record.RaceState
import se.selronex.takt.record.RecorderState
import se.selronex.takt.record.RecordingController
import se.selronex.takt.record.StopResult
import se.selronex.takt.settings.SavedDevice
import se.selronex.takt.settings.SettingsStore

/**
 * ViewModel for the home screen. The app-scoped dependencies ([SettingsStore],
 * the DB [SessionDao] and [WorkoutDao], and the [RecordingController] state)
 * are passed in here.
 *
 * It exposes the selected [strapName] and [ergs], the most recent [recent]
 * recorded rides, and the [workouts] library plus [startWorkout] to arm a
 * saved workout from Home.
 */
class HomeViewModel(
    private val settings: SettingsStore,
    dao: SessionDao,
    private val workoutDao: WorkoutDao,
    val state: StateFlow<RecorderState>,
    val stopEvents: Flow<StopResult?>,
    /** See [RecordingController.attached]. */
    val attached: StateFlow<Boolean> = MutableStateFlow(true),
    private val armWorkout: (Workout) -> Unit = RecordingController::armWorkout,
    private val clock: () -> Long = { System.currentTimeMillis() },
    /** Shared controller race state; never overwritten here. */
    val race: StateFlow<RaceState?> = MutableStateFlow(null),
    /** The ERG transport lifecycle; see [RecordingController.ergConnection]. */
    val ergConnection: StateFlow<ErgConnection?> = MutableStateFlow(null),
) : ViewModel() {

    /** The selected HR strap name (null when none), shared eagerly. */
    val strapName: StateFlow<String?> =
        settings.hrDeviceName.stateIn(viewModelScope, SharingStarted.Eagerly, null)

    /** The selected ERG devices. */
    val ergs: StateFlow<List<SavedDevice>> =
        settings.ergDevices.stateIn(viewModelScope, SharingStarted.Eagerly, emptyList())

    /** The ERG last marked as used (null when none). */
    val ergLastUsed: StateFlow<String?> =
        settings.ergLastUsed.stateIn(viewModelScope, SharingStarted.Eagerly, null)

    /** The most recent recorded rides (stopped sessions only), for the home summary. */
    val recent: StateFlow<List<SessionEntity>> =
        dao.observeStoppedSessions()
            .map { it.take(RECENT_COUNT) }
            .stateIn(viewModelScope, SharingStarted.Eagerly, emptyList())

    /** The workout library, decoded from the stored rows. */
    val workouts: StateFlow<List<Workout>> =
        workoutDao.observeAll()
            .map { rows -> rows.map(WorkoutJson::toWorkout) }
            .stateIn(viewModelScope, SharingStarted.Eagerly, emptyList())

    /** Records that the ERG was just claimed (or touched). */
    fun markErgUsed(address: String) {
        // Runs in viewModelScope without waiting. ergLastUsed changes only once the settings flow
        // emits the new address.
        viewModelScope.launch { settings.setErgLastUsed(address) }
    }

    /** Arms [workout] for the next Start and stamps its last-used time. */
    fun startWorkout(workout: Workout) {
        // Arming is synchronous and runs before the stamp is launched, so the workout is armed
        // even if the write below fails or never runs.
        armWorkout(workout)
        // The stamp is a fire-and-forget write in viewModelScope, so it is cancelled if this view
        // model is cleared first. By default the time is epoch milliseconds from the injected
        // clock.
        viewModelScope.launch { workoutDao.touch(workout.id, clock()) }
    }

    // The factory passes the controller's shared flows, so every Home instance watches the same
    // recorder. armWorkout and clock keep their defaults. race and ergConnection are passed by
    // name because the defaulted armWorkout and clock parameters sit before them.
    companion object {
        /** How many recent rides the home summary shows. */
        const val RECENT_COUNT = 3

        /** Composes the view model from the app-scoped controller and repositories. */
        fun create(settings: SettingsStore, dao: SessionDao, workoutDao: WorkoutDao): HomeViewModel =
            HomeViewModel(
                settings,
                dao,
                workoutDao,
                RecordingController.state,
                RecordingController.stopEvent,
                RecordingController.attached,
                race = RecordingController.race,
                ergConnection = RecordingController.ergConnection,
            )
    }
}
