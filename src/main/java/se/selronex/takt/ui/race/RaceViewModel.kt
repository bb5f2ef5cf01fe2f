/*
 * Exposes the race page's state to the UI. The race frame and piece-event streams pass through as
 * given, three settings flows become eager StateFlows with defaults, and go/stop just run injected
 * lambdas. The companion factory wires those inputs to RecordingController's shared flows and its
 * race calls.
 */
package se.selronex.takt.ui.race

import android.content.Context

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.stateIn

import se.selronex.takt.core.piece.PieceEvent
import se.selronex.takt.record.RaceState
import se.selronex.takt.record.RecordingController
import se.selronex.takt.settings.RowTheme
import se.selronex.takt.settings.SettingsStore

/**
 * The race page: observes the race frame and piece events; GO/STOP just forward to
 * [RecordingController].
 */
class RaceViewModel(
    settings: SettingsStore,
    val race: StateFlow<RaceState?>,
    val events: Flow<PieceEvent>,
    private val goRace: () -> Unit,
    private val stopRace: () -> Unit,
) : ViewModel() {

    /**
     * The brightness boost setting is true until the store emits; Eagerly starts collecting at
     * construction, so a value is ready before the UI first reads it.
     */
    val brightnessBoost: StateFlow<Boolean> =
        settings.brightnessBoost.stateIn(viewModelScope, SharingStarted.Eagerly, true)

    /** The row theme setting, [RowTheme.DARK] until the store emits. */
    val rowTheme: StateFlow<RowTheme> =
        settings.rowTheme.stateIn(viewModelScope, SharingStarted.Eagerly, RowTheme.DARK)

    /** The row accents setting, on until the store emits. */
    val rowAccents: StateFlow<Boolean> =
        settings.rowAccents.stateIn(viewModelScope, SharingStarted.Eagerly, true)

    fun go() = goRace()
    fun stop() = stopRace()

    companion object {
        fun create(context: Context, settings: SettingsStore): RaceViewModel {
            // The lambdas capture only the application context, so this view model, which can
            // outlive an activity, keeps no activity reference.
            val appContext = context.applicationContext
            return RaceViewModel(
                settings = settings,
                race = RecordingController.race,
                events = RecordingController.events,
                goRace = { RecordingController.goRace(appContext) },
                stopRace = { RecordingController.stopRace(appContext) },
            )
        }
    }
}
