/*
 * Keeps an English device locale for speech; any other falls back to US English.
 */
package se.selronex.takt.audio

import java.util.Locale

fun voiceLocale(device: Locale): Locale = device.takeIf { it.language == "en" } ?: Locale.US
