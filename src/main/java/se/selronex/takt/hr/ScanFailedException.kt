package se.selronex.takt.hr

/** The BLE scan failed; [errorCode] is the platform's ScanCallback.SCAN_FAILED_* code. */
class ScanFailedException(val errorCode: Int) : Exception("BLE scan failed: $errorCode")
