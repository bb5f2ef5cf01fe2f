package se.selronex.takt.ui.race

/** Race-setup test tags. */
object RaceSetupTags {
    /**
     * Only a prefix; each per-erg tag extends it.
     */
    const val ERG_PREFIX = "race_erg_"
    const val START = "race_start"
}
