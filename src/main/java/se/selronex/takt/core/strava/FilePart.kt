package se.selronex.takt.core.strava

/** A file to upload as a multipart form: the form [field], the [filename], its
 * [contentType] and [bytes]. */
class FilePart(
    val field: String,
    val filename: String,
    val contentType: String,
    val bytes: ByteArray,
)
