// Stand-in for Strava (www.strava.com): an HTTP server on 127.0.0.1 serving the OAuth authorize
// page, the token endpoint and the upload API as the app's StravaAuth and StravaClient call them.
// Point the app at it with the system property takt.strava.base = base.
package se.selronex.takt.stubs

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.io.ByteArrayInputStream
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.net.URLEncoder
import java.util.UUID
import javax.xml.parsers.DocumentBuilderFactory
import org.xml.sax.helpers.DefaultHandler
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonArray
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

class StravaStandIn : AutoCloseable {
    private val server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0)

    /** What takt.strava.base is set to, e.g. `http://127.0.0.1:40123`. */
    val base: String get() = "http://127.0.0.1:${server.address.port}"

    /** While true the authorize page answers as if the athlete pressed Cancel. */
    @Volatile var deny = false

    /** Token grants answered with refresh_token (not authorization_code). */
    @Volatile var refreshes = 0
        private set

    private val codes = mutableSetOf<String>()
    private val refreshTokens = mutableSetOf<String>()
    private val accessTokens = mutableMapOf<String, Long>() // token -> expires_at, epoch seconds
    private val uploads = mutableMapOf<Long, JsonObject>()
    private val activityByExternalId = mutableMapOf<String, Long>()
    private var nextId = 1000L

    init {
        server.createContext("/oauth/mobile/authorize") { ex -> ex.use(::authorize) }
        server.createContext("/oauth/token") { ex -> ex.use(::token) }
        server.createContext("/api/v3/uploads") { ex -> ex.use(::upload) }
        server.start()
    }

    override fun close() = server.stop(0)

    /** Lets every access token issued so far run out now, as an hour's wait would. */
    @Synchronized fun expireAccessTokens() = accessTokens.replaceAll { _, _ -> now() - 1 }

    /** The athlete revokes the app on Strava: no issued token works any more. */
    @Synchronized fun revoke() {
        accessTokens.clear()
        refreshTokens.clear()
    }

    /** Redirects to the app with a fresh code for the `state` it was given, or access_denied. */
    private fun authorize(ex: HttpExchange) {
        val q = query(ex.requestURI.rawQuery)
        val redirect = q["redirect_uri"] ?: return send(ex, 400, error("redirect_uri", "missing"))
        val answer = if (deny) "error=access_denied" else "code=${issueCode()}&scope=read,activity:write"
        ex.responseHeaders.add("Location", "$redirect?state=${enc(q["state"] ?: "")}&$answer")
        ex.sendResponseHeaders(302, -1)
    }

    @Synchronized private fun issueCode() = UUID.randomUUID().toString().also { codes += it }

    /** Exchanges an issued code or refresh token (each usable once) for a new token set. */
    @Synchronized private fun token(ex: HttpExchange) {
        if (ex.requestMethod != "POST") return send(ex, 405, error("method", "invalid"))
        val form = query(String(ex.requestBody.readBytes(), Charsets.UTF_8))
        val known = when (form["grant_type"]) {
            "authorization_code" -> codes.remove(form["code"])
            "refresh_token" -> refreshTokens.remove(form["refresh_token"]).also { if (it) refreshes++ }
            else -> false
        }
        if (!known) return send(ex, 400, error(form["grant_type"] ?: "grant_type", "invalid"))
        val access = UUID.randomUUID().toString()
        val refresh = UUID.randomUUID().toString()
        val expiresAt = now() + TOKEN_SECONDS
        accessTokens[access] = expiresAt
        refreshTokens += refresh
        send(ex, 200, buildJsonObject {
            put("token_type", "Bearer")
            put("access_token", access)
            put("refresh_token", refresh)
            put("expires_at", expiresAt)
            put("expires_in", TOKEN_SECONDS)
        })
    }

    /** `POST /api/v3/uploads` (multipart TCX) and `GET /api/v3/uploads/{id}`. */
    @Synchronized private fun upload(ex: HttpExchange) {
        val bearer = ex.requestHeaders.getFirst("Authorization")?.removePrefix("Bearer ")
        if ((bearer?.let { accessTokens[it] } ?: 0) <= now()) {
            return send(ex, 401, error("access_token", "invalid", "Authorization Error"))
        }
        if (ex.requestMethod == "GET") {
            val found = ex.requestURI.path.substringAfterLast('/').toLongOrNull()?.let { uploads[it] }
            return send(ex, if (found != null) 200 else 404, found ?: error("upload", "not found", "Record Not Found"))
        }
        val parts = multipart(ex)
        val externalId = parts["external_id"]?.let { String(it, Charsets.UTF_8) }
        val file = parts["file"]
        if (file == null || parts["data_type"]?.let { String(it) } != "tcx" || externalId == null) {
            return send(ex, 400, error("file", "invalid"))
        }
        val id = nextId++
        val existing = activityByExternalId[externalId]
        val problem = when {
            existing != null -> "$externalId.tcx duplicate of activity $existing"
            !isTcx(file) -> "Improperly formatted data."
            else -> null
        }
        uploads[id] = buildJsonObject {
            put("id", id)
            put("external_id", externalId)
            put("error", problem)
            put("status", if (problem == null) "Your activity is ready." else "There was an error processing your activity.")
            put("activity_id", if (problem == null) nextId++.also { activityByExternalId[externalId] = it } else null)
        }
        // Processing is reported only when polled, as Strava does.
        send(ex, 201, buildJsonObject {
            put("id", id)
            put("external_id", externalId)
            put("error", null as String?)
            put("status", "Your activity is still being processed.")
        })
    }

    /** A TCX file: a TrainingCenterDatabase with at least one Activity holding a Lap. */
    private fun isTcx(bytes: ByteArray): Boolean = runCatching {
        val doc = DocumentBuilderFactory.newInstance().apply { isNamespaceAware = true }
            .newDocumentBuilder().apply { setErrorHandler(DefaultHandler()) }.parse(ByteArrayInputStream(bytes))
        doc.documentElement.localName == "TrainingCenterDatabase" &&
            doc.getElementsByTagNameNS("*", "Activity").length > 0 &&
            doc.getElementsByTagNameNS("*", "Lap").length > 0
    }.getOrDefault(false)

    /** The parts of a multipart/form-data body by field name. */
    private fun multipart(ex: HttpExchange): Map<String, ByteArray> {
        val boundary = ex.requestHeaders.getFirst("Content-Type")?.substringAfter("boundary=", "")
        if (boundary.isNullOrEmpty()) return emptyMap()
        // Latin-1 keeps every byte as one char, so the file bytes come back unchanged.
        val body = String(ex.requestBody.readBytes(), Charsets.ISO_8859_1)
        return body.split("--$boundary").mapNotNull { part ->
            val head = part.substringBefore("\r\n\r\n", "")
            val name = Regex("""name="([^"]*)"""").find(head)?.groupValues?.get(1) ?: return@mapNotNull null
            name to part.substringAfter("\r\n\r\n").removeSuffix("\r\n").toByteArray(Charsets.ISO_8859_1)
        }.toMap()
    }

    private fun query(raw: String?): Map<String, String> =
        raw.orEmpty().split('&').filter { '=' in it }.associate {
            URLDecoder.decode(it.substringBefore('='), "UTF-8") to URLDecoder.decode(it.substringAfter('='), "UTF-8")
        }

    private fun error(field: String, code: String, message: String = "Bad Request") = buildJsonObject {
        put("message", message)
        put("errors", buildJsonArray {
            add(buildJsonObject { put("field", field); put("code", code) })
        })
    }

    private fun send(ex: HttpExchange, status: Int, json: JsonObject) {
        val bytes = json.toString().toByteArray(Charsets.UTF_8)
        ex.responseHeaders.add("Content-Type", "application/json")
        ex.sendResponseHeaders(status, bytes.size.toLong())
        ex.responseBody.write(bytes)
    }

    private fun enc(s: String) = URLEncoder.encode(s, "UTF-8")

    private fun now() = System.currentTimeMillis() / 1000

    private inline fun HttpExchange.use(block: (HttpExchange) -> Unit) = try { block(this) } finally { close() }

    private companion object {
        const val TOKEN_SECONDS = 6 * 3600L
    }
}
