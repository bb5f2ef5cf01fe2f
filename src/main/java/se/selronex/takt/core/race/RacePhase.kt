/*
 * Race lifecycle stages; RaceMachine moves from ARMED through RUNNING to DONE.
 */
package se.selronex.takt.core.race

enum class RacePhase { ARMED, COUNTDOWN, RUNNING, DONE }
