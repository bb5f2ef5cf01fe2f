package se.selronex.takt.ui.row

import android.view.WindowManager
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.ui.platform.LocalView
import se.selronex.takt.ui.findWindow

/**
 * Keeps the screen on while this is in composition, through a [ScreenOnHolds] hold on the
 * window; with [boost] the window's brightness is also raised to full until it leaves.
 */
@Composable
fun KeepScreenOn(boost: Boolean) {
    val view = LocalView.current
    DisposableEffect(view, boost) {
        val window = view.context.findWindow() ?: return@DisposableEffect onDispose {}
        ScreenOnHolds.enter(window)
        // The brightness the window had, put back on leaving.
        val before = window.attributes.screenBrightness
        if (boost) {
            window.attributes = window.attributes.also {
                it.screenBrightness = WindowManager.LayoutParams.BRIGHTNESS_OVERRIDE_FULL
            }
        }
        onDispose {
            if (boost) window.attributes = window.attributes.also { it.screenBrightness = before }
            ScreenOnHolds.leave(window)
        }
    }
}
