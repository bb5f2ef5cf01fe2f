package se.selronex.takt.record

/**
 * Forwards address and optional name to the service; a null name is passed as is.
 */
internal class HubFactorySaver(
    private val receiver: RecordingService,
) : (String, String?) -> Unit {
    // Persist the erg's info through the service.
    override fun invoke(address: String, name: String?) {
        receiver.saveErgInfo(address, name)
    }
}
