package se.selronex.takt.record

/**
 * Forwards the erg's serial and firmware to the service; a null value is passed as is.
 */
internal class ErgInfoForwarder(
    private val receiver: RecordingService,
) : (String?, String?) -> Unit {
    // Persist the erg's info through the service.
    override fun invoke(serial: String?, firmware: String?) {
        receiver.saveErgInfo(serial, firmware)
    }
}
