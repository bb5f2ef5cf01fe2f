package se.selronex.takt.record

/**
 * Function object passing the hub's connection to the controller; a null connection is passed on
 * unchanged.
 */
internal class ErgConnectionPublisher(
    private val receiver: RecordingController,
) : (ErgConnection?) -> Unit {
    // Forward the hub's connection to the controller.
    override fun invoke(connection: ErgConnection?) {
        receiver.publishErgConnection(connection)
    }
}
