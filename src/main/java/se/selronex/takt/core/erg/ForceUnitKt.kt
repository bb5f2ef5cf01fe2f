@file:JvmName("ForceUnitKt")

package se.selronex.takt.core.erg

/** One pound-force in newtons (lbs→N factor). */
private const val NEWTONS_PER_LBF = 4.448222
