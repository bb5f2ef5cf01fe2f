/*
 * Speaks text aloud through TextToSpeech. The engine is created on the first call, and text is
 * queued until the engine's init callback reports success; then the queue is spoken in order.
 * Shared state lives under one lock: the queue, the ready flag, the engine, any early init status
 * and the set of in-flight utterance ids. Audio focus is requested for each utterance and given up
 * once no ids remain. Once shutdown or a failed init sets the closed flag, speak does nothing.
 */
package se.selronex.takt.audio

import android.content.Context
import android.media.AudioAttributes
import android.media.AudioFocusRequest
import android.media.AudioManager
import android.os.Bundle
import android.os.SystemClock
import android.speech.tts.TextToSpeech
import android.speech.tts.UtteranceProgressListener
import android.util.Log
import java.util.Locale
import java.util.concurrent.atomic.AtomicBoolean

/** Speaks announcements through TextToSpeech, holding audio focus while utterances are active. */
class Announcer(
    context: Context,
    private val factory: (Context, TextToSpeech.OnInitListener) -> TextToSpeech = ::TextToSpeech,
    private val locale: Locale = voiceLocale(Locale.getDefault()),
) {

    private val appContext: Context = context.applicationContext
    private val audioManager = context.getSystemService(Context.AUDIO_SERVICE) as AudioManager
    private val attributes =
        AudioAttributes
            .Builder()
            .setUsage(AudioAttributes.USAGE_ASSISTANCE_NAVIGATION_GUIDANCE)
            .setContentType(AudioAttributes.CONTENT_TYPE_SPEECH)
            .build()
    private val focusRequest =
        AudioFocusRequest
            .Builder(AudioManager.AUDIOFOCUS_GAIN_TRANSIENT_MAY_DUCK)
            .setAudioAttributes(attributes)
            .build()
    /**
     * Once set by shutdown or a failed init, it stays set, and speak and say return at once.
     */
    private val closed = AtomicBoolean(false)
    /**
     * Guards releaseEngine so the engine is stopped and shut down at most once.
     */
    private val released = AtomicBoolean(false)
    private val lock = Any()
    /**
     * Text paired with its already-decided flush choice, held until the engine is ready.
     */
    private val queued = mutableListOf<Pair<String, Boolean>>()
    /**
     * Ids of utterances not yet reported done; focus is abandoned when this empties.
     */
    private val active = mutableSetOf<String>()
    private val protection = FlushProtection()

    private var sequence = 0L
    private var ready = false
    /**
     * Holds an init status that arrived before the engine was assigned, so startEngine can replay
     * it.
     */
    private var pendingStatus: Int? = null
    private var engine: TextToSpeech? = null

    fun speak(
        text: String,
        flush: Boolean = false,
        protectMillis: Long = 0L,
    ) {
        if (closed.get()) return
        val now = SystemClock.elapsedRealtime()
        // A flush becomes a plain add while a protection window is open; e.g. after protect(1000,
        // 3000), a flush at 2500 is queued with QUEUE_ADD.
        val flushed = flush && protection.shouldFlush(now)
        // The check above runs first, so this call's own window never blocks its own flush.
        protection.protect(now, protectMillis)

        // null: engine ready, speak now; true: queued and engine must be started; false: queued only
        val startsEngine =
            synchronized(lock) {
                if (!ready) {
                    queued += text to flushed
                    // Two callers can both see a null engine here; startEngine keeps the first
                    // engine it publishes and discards the other.
                    engine == null
                } else {
                    null
                }
            }
        if (startsEngine == null) {
            say(text, flushed)
        } else if (startsEngine) {
            startEngine()
        }
    }

    fun shutdown() {
        closed.set(true)
        synchronized(lock) {
            queued.clear()
            active.clear()
        }
        releaseEngine()
        audioManager.abandonAudioFocusRequest(focusRequest)
    }

    private fun startEngine() {
        // Called outside the lock; the init callback may run before the engine field is set, which
        // is why onInit can park the status.
        val created = factory(appContext) { status -> onInit(status) }
        val published =
            synchronized(lock) {
                if (closed.get() || engine != null) {
                    false
                } else {
                    engine = created
                    true
                }
            }
        if (!published) {
            created.stop()
            created.shutdown()
            return
        }
        // The init callback may have fired before the engine was published.
        val status = synchronized(lock) { pendingStatus.also { pendingStatus = null } }
        status?.let(::onInit)
    }

    private fun onInit(status: Int) {
        if (closed.get()) return
        // If the engine is not yet published, the status is stored and startEngine replays it.
        val speechEngine = synchronized(lock) { engine.also { if (it == null) pendingStatus = status } }
            ?: return
        // A failed init closes the announcer permanently and drops everything queued.
        if (status != TextToSpeech.SUCCESS) {
            Log.w(TAG, "TextToSpeech init failed: $status")
            closed.set(true)
            synchronized(lock) { queued.clear() }
            releaseEngine()
            return
        }
        speechEngine.setAudioAttributes(attributes)
        selectLanguage(speechEngine)
        speechEngine.setOnUtteranceProgressListener(
            object : UtteranceProgressListener() {
                override fun onStart(utteranceId: String) = Unit

                override fun onDone(utteranceId: String) = finished(utteranceId)

                @Deprecated("Deprecated in Java")
                override fun onError(utteranceId: String) = finished(utteranceId)

                override fun onError(
                    utteranceId: String,
                    errorCode: Int,
                ) = finished(utteranceId)

                override fun onStop(
                    utteranceId: String,
                    interrupted: Boolean,
                ) = finished(utteranceId)
            },
        )

        val pending =
            synchronized(lock) {
                // Setting ready and draining the queue under one lock means no speak call can
                // queue text after the drain and be left unspoken.
                ready = true
                queued.toList().also { queued.clear() }
            }
        pending.forEach { (text, flush) -> say(text, flush) }
    }

    private fun selectLanguage(engine: TextToSpeech) {
        val result = engine.setLanguage(locale)
        if (result == TextToSpeech.LANG_MISSING_DATA ||
            result == TextToSpeech.LANG_NOT_SUPPORTED
        ) {
            val fallback = Locale.US
            Log.w(TAG, "TextToSpeech lacks $locale ($result), using $fallback")
            engine.setLanguage(fallback)
        }
    }

    private fun releaseEngine() {
        // Only the first caller gets past this; later calls return even if the first found no
        // engine.
        if (!released.compareAndSet(false, true)) return
        val speechEngine = synchronized(lock) { engine } ?: return
        speechEngine.stop()
        speechEngine.shutdown()
    }

    private fun say(
        text: String,
        flush: Boolean,
    ) {
        if (closed.get()) return
        val id =
            synchronized(lock) {
                // A flush drops all earlier ids and releases focus before requesting it again;
                // late callbacks for dropped ids then remove nothing.
                if (flush) {
                    active.clear()
                    audioManager.abandonAudioFocusRequest(focusRequest)
                }
                "takt-${sequence++}".also(active::add)
            }
        audioManager.requestAudioFocus(focusRequest)
        val queueMode = if (flush) TextToSpeech.QUEUE_FLUSH else TextToSpeech.QUEUE_ADD
        val speechEngine = synchronized(lock) { engine }
        if (speechEngine == null) {
            // Without an engine, the id is retired at once so focus is not left held.
            finished(id)
            return
        }
        if (speechEngine.speak(text, queueMode, Bundle(), id) != TextToSpeech.SUCCESS) finished(id)
    }

    private fun finished(id: String) {
        // Focus is released only when this id was still active and was the last one; a repeated
        // callback for the same id finds nothing to remove.
        val completed = synchronized(lock) { active.remove(id) && active.isEmpty() }
        if (completed) audioManager.abandonAudioFocusRequest(focusRequest)
    }

    private companion object {
        const val TAG = "Announcer"
    }
}
