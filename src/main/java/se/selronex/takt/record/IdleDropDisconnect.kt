package se.selronex.takt.record

/**
 * Wraps the service's disconnect as a plain () -> Unit for the hub to call.
 */
internal class IdleDropDisconnect(
    private val receiver: RecordingService,
) : () -> Unit {
    // Forward the hub's disconnect request to the service.
    override fun invoke() {
        receiver.disconnectErg()
    }
}
