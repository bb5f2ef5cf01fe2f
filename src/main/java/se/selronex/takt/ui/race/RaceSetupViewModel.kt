/*
 * Holds the race-setup form as a RaceSetupState flow that is rebuilt whenever the saved erg list
 * or the demo switch changes, and edited through one setter per field. Paired ergs, plus
 * DEMO_LANES demo lanes when demo is on, replace the erg list, and selections whose address is
 * gone are dropped. start re-checks the goal and the lane count, then hands the addresses, goal
 * and countdown to the caller's startRace; it returns false without calling it when either check
 * fails.
 */
package se.selronex.takt.ui.race

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import se.selronex.takt.core.race.RaceGoal
import se.selronex.takt.record.DemoLanes
import se.selronex.takt.record.RaceState
import se.selronex.takt.record.RecordingController
import se.selronex.takt.settings.SavedDevice
import se.selronex.takt.settings.SensorKind
import se.selronex.takt.settings.SettingsStore

/** Erg picker for a race: which ergs race, over what goal, and the start countdown.
 *
 *  [state] mirrors the paired ergs (plus demo lanes when the demo source is on) and drops
 *  selections whose erg is no longer present. */
class RaceSetupViewModel(
    settings: SettingsStore,
    private val demoLaneName: (Int) -> String,
    val race: StateFlow<RaceState?> = RecordingController.race,
) : ViewModel() {
    private val _state = MutableStateFlow(RaceSetupState())
    val state: StateFlow<RaceSetupState> = _state

    init {
        viewModelScope.launch {
            // combine emits when either flow emits, so turning demo on or off adds or removes the
            // demo lanes even when the paired ergs stay the same.
            combine(settings.ergDevices, settings.demoSource) { ergs, demo ->
                if (demo) ergs + (1..RaceSetupState.DEMO_LANES).map {
                    // Demo lanes are numbered 1..DEMO_LANES (1 and 2), and each takes its address
                    // from DemoLanes and its name from demoLaneName.
                    SavedDevice(SensorKind.ERG, DemoLanes.address(it), demoLaneName(it))
                } else ergs
            }.collect { ergs ->
                _state.update { s ->
                    s.copy(ergs = ergs, selected = s.selected.filter { a -> ergs.any { it.address == a } }.toSet())
                }
            }
        }
    }

    /**
     * An address already in selected is removed and any other is added; it is not checked against
     * ergs.
     */
    fun toggle(address: String) = _state.update { s ->
        s.copy(selected = if (address in s.selected) s.selected - address else s.selected + address)
    }

    fun setGoalIsDistance(value: Boolean) = _state.update { it.copy(goalIsDistance = value) }
    fun setDistanceMeters(value: Int?) = _state.update { it.copy(distanceMeters = value) }
    fun setTimeSeconds(value: Int?) = _state.update { it.copy(timeSeconds = value) }
    fun setTimeMalformed(value: Boolean) = _state.update { it.copy(timeMalformed = value) }
    fun setCountdown(value: Int) = _state.update { it.copy(countdownSeconds = value) }

    /**
     * Reads one snapshot, so the goal, lanes and countdown all come from the same state; the
     * result is whatever startRace returns.
     */
    fun start(startRace: (List<String>, RaceGoal, Int) -> Boolean): Boolean {
        val s = _state.value
        val goal = s.goal() ?: return false
        if (!s.enoughErgs) return false
        return startRace(s.addresses, goal, s.countdownSeconds)
    }
}
