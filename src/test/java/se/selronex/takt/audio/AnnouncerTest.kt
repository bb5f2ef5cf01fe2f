package se.selronex.takt.audio

import android.speech.tts.TextToSpeech
import androidx.test.core.app.ApplicationProvider
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowTextToSpeech

@RunWith(RobolectricTestRunner::class)
class AnnouncerTest {
    /** Text given before the engine is ready waits for its init, then is spoken. */
    @Test
    fun speaksASplit() {
        val announcer = Announcer(ApplicationProvider.getApplicationContext())
        announcer.speak("Split 2 05", protectMillis = 4_000L)
        // The shadow engine never reports its init by itself.
        val engine = shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance())
        engine.onInitListener.onInit(TextToSpeech.SUCCESS)

        assertEquals("Split 2 05", engine.lastSpokenText)
        announcer.shutdown()
    }
}
