/*
 * Counts keep-screen-on holds per Window: every enter sets FLAG_KEEP_SCREEN_ON, and leave clears
 * the flag only when that window's count drops to zero.
 */
package se.selronex.takt.ui.row

import android.view.Window
import android.view.WindowManager
import java.util.WeakHashMap

object ScreenOnHolds {
    // Active holds per Window.
    private val holds = WeakHashMap<Window, Int>()

    fun enter(window: Window) {
        val count = (holds[window] ?: 0) + 1
        holds[window] = count
        window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
    }

    fun leave(window: Window) {
        // An unmatched leave gives zero or below, so it also clears the flag.
        val count = (holds[window] ?: 0) - 1
        if (count > 0) {
            holds[window] = count
        } else {
            holds.remove(window)
            window.clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        }
    }
}
