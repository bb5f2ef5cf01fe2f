package se.selronex.takt.erg

import java.io.IOException

/**
 * Thrown when a GATT operation does not complete within its timeout.
 */
class GattTimeoutException : IOException("GATT operation timed out")
