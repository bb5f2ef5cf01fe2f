package se.selronex.takt.ui.settings

import android.content.Context
import android.os.PowerManager
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.platform.LocalContext
import androidx.lifecycle.compose.LifecycleResumeEffect

/**
 * Whether the system exempts the app from battery optimisation. Read again each time the screen
 * resumes, so a change made on the system page shows on return.
 */
@Composable
fun rememberBatteryExempt(): State<Boolean> {
    val context = LocalContext.current
    val power = remember { context.getSystemService(Context.POWER_SERVICE) as PowerManager }
    val exempt = remember { mutableStateOf(power.isIgnoringBatteryOptimizations(context.packageName)) }
    LifecycleResumeEffect(power) {
        exempt.value = power.isIgnoringBatteryOptimizations(context.packageName)
        onPauseOrDispose {}
    }
    return exempt
}
