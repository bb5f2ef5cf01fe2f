package se.selronex.takt.ui.session

/** A stream sample at time `t` with optional split and rate values. */
internal data class Sample(val t: Long, val split: Double?, val rate: Int?)
