/*
 * Plays short tone sequences from low-latency static AudioTracks that are all built when the
 * object is created. There is one track each for GO, TICK, BEAT and REST alone, plus one for the
 * DONE sequence; a track that fails to build is logged and left out. Each play stops and reloads
 * its track so it restarts from the first sample. Any sequence other than a lone BEAT also stops
 * the other non-beat tracks.
 */
package se.selronex.takt.audio

import android.media.AudioAttributes
import android.media.AudioFormat
import android.media.AudioTrack
import android.util.Log
import se.selronex.takt.core.audio.SineTone
import se.selronex.takt.core.audio.Tone
import se.selronex.takt.core.audio.Tones

/** Plays tone sequences from preloaded static audio tracks. */
class Beeper {
    /**
     * Keys are lists compared by equality, so play must pass exactly one of these sequences to
     * find a track.
     */
    private val tracks: Map<List<Tone>, AudioTrack> =
        (
            listOf(Tones.GO, Tones.TICK, Tones.BEAT, Tones.REST).map { listOf(it) } +
                listOf(Tones.DONE)
        ).mapNotNull { tones ->
            runCatching { build(tones) }
                .onFailure { Log.w(TAG, "Tone track build failed", it) }
                .getOrNull()
                ?.let { tones to it }
        }.toMap()

    fun play(tone: Tone) = play(listOf(tone))

    fun play(tones: List<Tone>) {
        if (tones.isEmpty()) return
        // Unknown sequences, and ones whose build failed, are logged and skipped.
        val track = tracks[tones] ?: run {
            Log.w(TAG, "No track for tones $tones")
            return
        }
        runCatching {
            // Stop every other non-beat track before restarting this one.
            if (stopsOthers(tones)) {
                // Beat tracks are never stopped here, and a beat never stops others, so a beat can
                // overlap other tones.
                tracks.forEach { (key, value) -> if (key != tones && !isBeat(key)) value.stop() }
            }
            track.stop()
            // A static track must be stopped and reloaded to play again from its start.
            track.reloadStaticData()
            track.play()
        }.onFailure { Log.w(TAG, "Tone playback failed", it) }
    }

    fun release() =
        tracks.values.forEach { t ->
            runCatching { t.stop(); t.release() }.onFailure { Log.w(TAG, "Tone release failed", it) }
        }

    private fun build(tones: List<Tone>): AudioTrack {
        // Each tone's PCM samples are concatenated into one buffer, so a sequence plays as a
        // single track.
        val samples = tones.flatMap { SineTone.pcm(it).asIterable() }.toShortArray()
        return AudioTrack.Builder()
            .setAudioAttributes(AudioAttributes.Builder()
                .setUsage(AudioAttributes.USAGE_MEDIA)
                .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION).build())
            .setAudioFormat(AudioFormat.Builder().setEncoding(AudioFormat.ENCODING_PCM_16BIT)
                .setSampleRate(Tones.SAMPLE_RATE).setChannelMask(AudioFormat.CHANNEL_OUT_MONO).build())
            .setTransferMode(AudioTrack.MODE_STATIC)
            .setPerformanceMode(AudioTrack.PERFORMANCE_MODE_LOW_LATENCY)
            .setBufferSizeInBytes(samples.size * Short.SIZE_BYTES).build().also { it.write(samples, 0, samples.size) }
    }

    companion object {
        private const val TAG = "Beeper"
        private val BEAT = listOf(Tones.BEAT)

        /**
         * Only the single-BEAT list counts as a beat.
         */
        fun isBeat(tones: List<Tone>): Boolean = tones == BEAT

        fun stopsOthers(tones: List<Tone>): Boolean = !isBeat(tones)
    }
}
