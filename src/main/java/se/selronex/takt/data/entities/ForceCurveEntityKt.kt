@file:JvmName("ForceCurveEntityKt")

package se.selronex.takt.data.entities

/** Unit tag for force samples stored in pounds. */
const val FORCE_UNIT_LBS: String = "LBS"
