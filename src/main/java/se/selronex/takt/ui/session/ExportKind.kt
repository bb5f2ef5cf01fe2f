package se.selronex.takt.ui.session

/**
 * The route export format: filename extension plus the MIME type the share sheet is offered.
 */
enum class ExportKind(val extension: String, val mime: String) {
    /**
     * Extensions carry no leading dot, so callers add it themselves.
     */
    Gpx("gpx", "application/gpx+xml"),
    Tcx("tcx", "application/vnd.garmin.tcx+xml"),
}
