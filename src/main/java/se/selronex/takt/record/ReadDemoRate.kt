package se.selronex.takt.record

import kotlinx.coroutines.flow.first
import se.selronex.takt.TaktApp

/** The current demo rate setting, read once. */
internal suspend fun TaktApp.readDemoRate(): Int = settings.demoRate.first()
