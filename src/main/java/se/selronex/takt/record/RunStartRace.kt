/*
 * Starts a race on the service. It waits for any earlier race stop and drops the single erg
 * connection. It then opens a trace and builds a hub only when real addresses exist. Each address
 * becomes a device paired with a data source, in the given order, before a RaceRecorder is built,
 * stored with its state-watcher job and started. Demo lanes report rates only while the race phase
 * is RUNNING.
 */
package se.selronex.takt.record

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.map

import se.selronex.takt.R
import se.selronex.takt.TaktApp
import se.selronex.takt.core.race.RaceGoal
import se.selronex.takt.core.race.RacePhase
import se.selronex.takt.settings.SavedDevice
import se.selronex.takt.settings.SensorKind

/** Coroutine body of `RecordingService.startRace`: builds the roster and starts the race recorder. */
internal suspend fun RecordingService.runStartRace(
    previousRaceStop: Job?, real: List<String>, addresses: List<String>,
    goal: RaceGoal, countdown: Int, activeScope: CoroutineScope,
) {
    // Joining first keeps the previous race's teardown from overlapping the new hub and recorder.
    previousRaceStop?.join()
    dropErgConnection()
    val app = application as TaktApp
    val known = app.settings.ergDevices.first()
    openTrace(app.settings.ergLog.first())
    // The hub is null when real is empty, so any non-demo address then fails the require below.
    val hub = real.takeIf { it.isNotEmpty() }?.let { hubFactory(it, hubScope, traceSink) }
    raceHub = hub
    val active = RecordingController.race.map { it?.phase == RacePhase.RUNNING }
    // Demo ids get synthetic sources, real addresses hub clients, in roster order.
    val roster =
        addresses.map { id ->
            if (DemoLanes.isDemo(id)) {
                // A suffix that doesn't parse as an integer falls back to lane 1.
                val lane = id.removePrefix(DemoLanes.PREFIX).toIntOrNull() ?: 1
                SavedDevice(SensorKind.ERG, id, getString(R.string.race_demo_lane, lane)) to
                    DemoErgSource({ app.readDemoRate() }, active, lane)
            } else {
                // An address missing from the saved devices is shown by the address itself.
                val name = known.find { it.address == id }?.name ?: id
                val device = SavedDevice(SensorKind.ERG, id, name)
                require(hub != null) { "No erg hub for $id" }
                device to hub.client(id)
            }
        }
    val recorder =
        RaceRecorder(
            sources = roster,
            goal = goal,
            countdownSeconds = countdown,
            dao = app.db.raceDao(),
            clock = AndroidClock,
            scope = activeScope,
            events = raceEvents,
            programErg = { currentOptions.programErg },
        )
    raceRecorder = recorder
    // The watcher runs in activeScope, so cancelling that scope also ends it.
    raceStateJob = activeScope.launch { RaceStateWatcher(recorder, this@runStartRace).run() }
    recorder.start()
}
