package se.selronex.takt.ui.settings

internal object DemoPartFactory {
    /**
     * Enabled and active are both Boolean, so swapped arguments still compile.
     */
    suspend operator fun invoke(
        enabled: Boolean,
        level: Int,
        active: Boolean,
    ): DemoPart = DemoPart(enabled, level, active)
}
