/*
 * Interim (build only, not the app's code): the real MainActivity (src/main/java/.../MainActivity.kt)
 * needs TaktNavHost and every screen, which join the build with issue 17. Until then this empty
 * activity stands in for it, so that RecordingService, which names MainActivity as its
 * notification's target, compiles. Delete this file and its sourceDir in pom.xml when
 * MainActivity.kt joins the build.
 */
package se.selronex.takt

import androidx.activity.ComponentActivity

class MainActivity : ComponentActivity()
