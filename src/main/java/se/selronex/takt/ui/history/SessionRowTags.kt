package se.selronex.takt.ui.history

/** Compose test tags for [SessionRow]. */
object SessionRowTags {
    /**
     * Tests find nodes by these values. DEMO and ERG exist only on rows with that source.
     */
    const val ROW = "sessionRow"
    const val DEMO = "sessionRowDemo"
    const val ERG = "sessionRowErg"
}
