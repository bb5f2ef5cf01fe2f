package se.selronex.takt.ui

import androidx.navigation.NavHostController

// Pops the back stack from within a coroutine.
suspend fun popBackStackSuspend(navController: NavHostController) {
    // The result is discarded, so nothing reports when there was nothing to pop.
    navController.popBackStack()
}
