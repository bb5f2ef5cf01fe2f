/*
 * Pairs an optional target split in seconds with an optional rate target.
 */
package se.selronex.takt.core.piece

data class Target(val splitSec: Double?, val rateSpm: Int?)
