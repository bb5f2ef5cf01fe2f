package se.selronex.takt.core.strava

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import kotlinx.serialization.SerializationException

/**
 * Blocking Strava REST API (`https://www.strava.com/api/v3`).
 *
 * Stateless: every call reads the current access token through [tokens].
 *
 * Blocking: call off the Main thread.
 */
class StravaClient(
    private val transport: HttpTransport,
    private val tokens: () -> StravaTokens,
) {
    private companion object {
        private val API: String get() = "$stravaBase/api/v3"
        private const val HTTP_UNAUTHORIZED: Int = 401
        private val DUPLICATE: Regex = Regex("""duplicate of\D*(\d+)?""", RegexOption.IGNORE_CASE)
    }

    /**
     * Uploads a TCX. Blocking: one POST.
     *
     * A refused activity (Strava's `error` on a 200) fails with [StravaFailure.Rejected].
     */
    fun upload(
        tcx: ByteArray,
        name: String,
        externalId: String,
        trainer: Boolean,
        description: String? = null,
    ): UploadResult {
        val file: FilePart =
            FilePart(
                field = "file",
                filename = "$externalId.tcx",
                contentType = "application/vnd.garmin.tcx+xml",
                bytes = tcx,
            )
        val form: Map<String, String> =
            buildMap {
                put("data_type", "tcx")
                put("name", name)
                put("external_id", externalId)
                put("sport_type", "Rowing")
                // Only sent when true; a false value leaves the field out.
                if (trainer) put("trainer", "1")
                if (!description.isNullOrBlank()) put("description", description)
            }
        return mapUpload(transport.post(url = "$API/uploads", headers = headers(), form, file))
    }

    /** Polls an upload. Blocking: one GET. */
    fun pollUpload(uploadId: Long): UploadResult =
        mapUpload(transport.get(url = "$API/uploads/$uploadId", headers = headers()))

    /** Authorization header with the current access token. */
    private fun headers(): Map<String, String> = mapOf("Authorization" to "Bearer ${tokens().access}")

    /** Maps raw Strava response -> [UploadResult], consistently. */
    private fun mapUpload(response: HttpResponse): UploadResult {
        val dto: UploadDto? =
            try {
                stravaJson.decodeFromString(UploadDto.serializer(), response.body)
            } catch (_: SerializationException) {
                null
            }
        val reported: String? =
            dto
                ?.error
                ?.takeIf(String::isNotBlank)

        // A duplicate is reported as an error; it carries the existing activity id when Strava gives one.
        reported?.let {
            // Checked before the status code, so a duplicate is reported as Duplicate even on a
            // 401 or other non-success response.
            if (DUPLICATE.containsMatchIn(it)) {
                // The digits are optional in the pattern, so "duplicate of activity 123" gives
                // 123, and a message with no number gives a null id.
                val id = DUPLICATE.find(it)?.groupValues?.getOrNull(1)?.toLongOrNull()
                return UploadResult.Duplicate(activityId = id)
            }
        }

        return when {
            // Comes before the success check, so 401 maps to Unauthorized rather than Http(401).
            response.code == HTTP_UNAUTHORIZED -> UploadResult.Unauthorized
            !response.isSuccess ->
                if (reported != null) {
                    UploadResult.Failed(StravaFailure.Rejected(reported))
                } else {
                    UploadResult.Failed(StravaFailure.Http(response.code))
                }

            dto == null -> UploadResult.Failed(StravaFailure.Unreadable)
            reported != null -> UploadResult.Failed(StravaFailure.Rejected(reported))
            // An activity id means processing has finished, so it wins over the upload id.
            dto.activityId != null -> UploadResult.Ready(dto.activityId)
            dto.id == null -> UploadResult.Failed(StravaFailure.MissingUploadId)
            else -> UploadResult.Pending(dto.id)
        }
    }

    /** Response body of `POST /uploads` and `GET /uploads/{id}`. */
    @Serializable
    private class UploadDto(
        val id: Long? = null,
        @SerialName("activity_id") val activityId: Long? = null,
        val error: String? = null,
    )
}
