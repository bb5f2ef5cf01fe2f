package se.selronex.takt.record

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.launch

/** A connected ergometer: its address, name and link. */
data class ErgConnection(val address: String, val name: String, val link: ErgLink)

/**
 * How long a link may sit neither connected nor backing a workout before
 * it is dropped.
 */
public const val ERG_IDLE_DROP_MILLIS: Long = 60_000

/**
 * Forward erg link state onto the model and drop links nothing uses.
 *
 * Every link state is published as an [ErgConnection]. A link which is
 * neither connected nor backing a workout for a full `dropAfterMillis` is
 * handed to [onIdleDrop]; connected links are never dropped here.
 */
public fun CoroutineScope.watchErgConnection(
    address: String,
    name: String,
    link: Flow<ErgLink>,
    sessionActive: Flow<Boolean>,
    publish: (ErgConnection) -> Unit,
    onIdleDrop: () -> Unit,
    dropAfterMillis: Long = ERG_IDLE_DROP_MILLIS,
): Job = launch {
    // Every state is published, repeats included, so the model always mirrors the latest link
    // state.
    launch { link.collect { publish(ErgConnection(address, name, it)) } }
    launch {
        // Nothing is judged idle until both flows have emitted once; distinctUntilChanged keeps a
        // repeated idle value from restarting the timer.
        combine(link.map { it == ErgLink.CONNECTED }, sessionActive) { connected, session ->
            !connected && !session
        }
            .distinctUntilChanged()
            .collectLatest { idle ->
                if (idle) {
                    // collectLatest cancels this wait once the link connects or a session starts,
                    // so only an unbroken idle stretch drops.
                    delay(dropAfterMillis)
                    onIdleDrop()
                }
            }
    }
}
