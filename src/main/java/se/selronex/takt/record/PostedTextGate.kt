package se.selronex.takt.record

/**
 * Lets a text through only when it differs from the last one posted.
 */
class PostedTextGate {
    private var posted: String? = null

    /** True once per distinct text; false for an immediate repeat. */
    fun shouldPost(text: String): Boolean {
        // Only the latest text is remembered, so A, B, A posts all three.
        if (text == posted) return false
        posted = text
        return true
    }
}
