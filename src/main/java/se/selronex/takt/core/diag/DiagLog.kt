package se.selronex.takt.core.diag

import java.time.Instant
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.util.Locale

/** A small in-memory ring of timestamped diagnostic lines. Volatile — diagnostics for the current session,
 *  not a durable store — so it is cheap, bounded to [capacity] lines, and safe to use from several threads. */
class DiagLog(
    private val clock: () -> Long,
    private val capacity: Int = 500,
    zone: ZoneId = ZoneId.systemDefault(),
) {
    /**
     * Locale.ROOT keeps the digits ASCII on any device locale; the zone only affects the shown
     * time.
     */
    private val fmt = DateTimeFormatter.ofPattern("HH:mm:ss.SSS", Locale.ROOT).withZone(zone)
    private val ring = ArrayDeque<String>()

    fun log(tag: String, message: String) {
        // Formatting happens outside the lock, so threads logging at once may store lines slightly
        // out of time order.
        val line = "${fmt.format(Instant.ofEpochMilli(clock()))} $tag $message"
        synchronized(ring) {
            ring.addLast(line)
            // The oldest lines are dropped first once capacity is exceeded.
            while (ring.size > capacity) ring.removeFirst()
        }
    }

    /**
     * A copy, so callers can iterate without holding the lock.
     */
    fun lines(): List<String> = synchronized(ring) { ring.toList() }

    fun clear() {
        synchronized(ring) { ring.clear() }
    }
}
