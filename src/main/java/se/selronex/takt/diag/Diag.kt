package se.selronex.takt.diag

import android.util.Log
import se.selronex.takt.core.diag.DiagLog

/**
 * The app's diagnostic log: every line goes to logcat and, once [setLog] has installed one, to the
 * in-memory [DiagLog] shown on the diagnostics screen.
 */
object Diag {
    @Volatile private var log: DiagLog? = null

    /** Installs the ring that later lines are kept in; TaktApp does this first thing in onCreate. */
    fun setLog(log: DiagLog) {
        this.log = log
    }

    fun i(tag: String, msg: String) {
        Log.i(tag, msg)
        log?.log(tag, msg)
    }

    fun w(tag: String, msg: String, t: Throwable? = null) {
        Log.w(tag, msg, t)
        log?.log(tag, withCause(msg, t))
    }

    fun e(tag: String, msg: String, t: Throwable? = null) {
        Log.e(tag, msg, t)
        log?.log(tag, withCause(msg, t))
    }

    /** The ring keeps one line per entry, so a throwable shows as its class and message. */
    private fun withCause(msg: String, t: Throwable?): String =
        if (t == null) msg else "$msg: ${t.javaClass.simpleName}: ${t.message}"
}
