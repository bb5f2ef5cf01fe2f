package se.selronex.takt.ui.settings

import java.io.File

/** A trace file and its size in kilobytes. */
data class TraceRow(val file: File, val kb: Long)
