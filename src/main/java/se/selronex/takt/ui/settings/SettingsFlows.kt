@file:JvmName("SettingsViewModelKt")

package se.selronex.takt.ui.settings

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.distinctUntilChanged

import se.selronex.takt.core.piece.SessionState
import se.selronex.takt.record.RaceState
import se.selronex.takt.record.RecorderState

/** Whether a recording or a race is using the sensors. */
fun sensorsBusy(state: Flow<RecorderState>, race: Flow<RaceState?>): Flow<Boolean> =
    combine(state, race) { recorder, r ->
        recorder.session == SessionState.RECORDING || r != null
    }.distinctUntilChanged()
