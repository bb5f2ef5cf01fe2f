package se.selronex.takt.ui.session

/**
 * The detail-screen export/share callbacks, bundled into one value.
 */
class ExportActions(
    val saveGpx: () -> Unit,
    val saveTcx: () -> Unit,
    val shareGpx: () -> Unit,
    val shareTcx: () -> Unit,
)
