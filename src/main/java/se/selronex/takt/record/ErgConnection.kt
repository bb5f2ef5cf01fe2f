package se.selronex.takt.record

/** A connected ergometer: its address, name and link. */
data class ErgConnection(val address: String, val name: String, val link: ErgLink)
