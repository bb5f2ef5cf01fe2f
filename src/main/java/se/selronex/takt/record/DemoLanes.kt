package se.selronex.takt.record

/**
 * The address namespace for on-device demo ("virtual") ergometer lanes.
 *
 * A demo lane is addressed by a synthetic `demo:<slot>` id instead of a real device address.
 */
object DemoLanes {
  /** Prefix all demo lane addresses share; everything after it is the per-lane slot number. */
  const val PREFIX = "demo:"

  /** The demo lane address for lane [index]. */
  fun address(index: Int): String = "$PREFIX$index"

  /** True iff [address] names an on-device demo lane rather than a real erg. */
  fun isDemo(address: String): Boolean = address.startsWith(PREFIX)
}
