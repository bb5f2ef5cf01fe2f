/*
 * Moves a session forward only: start acts from IDLE and stop from RECORDING, and every other call
 * is ignored.
 */
package se.selronex.takt.core.piece

class SessionMachine {
    var state = SessionState.IDLE
        private set

    fun start() {
        if (state == SessionState.IDLE) state = SessionState.RECORDING
    }

    fun stop() {
        if (state == SessionState.RECORDING) state = SessionState.STOPPED
    }
}
