/*
 * Shows the licence destination by rendering LicenceScreen, whose back action pops this entry off
 * the NavHostController's back stack; the entry argument goes unused.
 */
package se.selronex.takt.ui

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import se.selronex.takt.ui.settings.LicenceScreen

internal class LicenceDestinationContent(
    private val navController: NavHostController,
) {
    @Composable
    fun AnimatedContentScope.Content(
        @Suppress("UNUSED_PARAMETER") entry: NavBackStackEntry,
    ) {
        LicenceScreen(onBack = { navController.popBackStack() })
    }
}
