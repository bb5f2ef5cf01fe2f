package se.selronex.takt.ui.diag

import java.io.File
import se.selronex.takt.record.ErgLink
import se.selronex.takt.settings.SavedDevice

/**
 * What the erg test screen shows: the saved [ergs] and the [selected] one, whether Connect is
 * [blocked] (and whether because a training session holds the erg: [busy]), the open connection's
 * [link], [serial], [firmware], discovered [characteristics], one row per notifying
 * characteristic, the trace [tail] and the trace file being written.
 */
data class ErgTestState(
    val ergs: List<SavedDevice> = emptyList(),
    val selected: SavedDevice? = null,
    val blocked: Boolean = false,
    val busy: Boolean = false,
    val connected: Boolean = false,
    val link: ErgLink? = null,
    val serial: String? = null,
    val firmware: String? = null,
    val characteristics: List<CharacteristicInfo> = emptyList(),
    val rows: List<CharRow> = emptyList(),
    val tail: List<String> = emptyList(),
    val logFile: File? = null,
)

/** A discovered characteristic: its short id and the flags text the discovery reported. */
data class CharacteristicInfo(val shortId: String, val flags: String)

/** A notifying characteristic: how many notifications arrived and the last one, summarised. */
data class CharRow(val shortId: String, val count: Int, val lastSummary: String)
