/*
 * Session phases, entered in declared order by SessionMachine.
 */
package se.selronex.takt.core.piece

enum class SessionState { IDLE, RECORDING, STOPPED }
