/*
 * Wraps a ride-room web service in suspend functions that move blocking HTTP work onto the IO
 * dispatcher. Most calls go through post, which sends a JSON body to a path under the base URL and
 * reads the reply from either the input or the error stream. It throws ApiTerminalException for
 * 403 or 404, and ApiException for any other failure, including a 2xx reply without ok set to
 * true. The public methods map the returned JSON into result objects, using defaults for optional
 * fields. cleanup and latestVersion swallow failures instead, and latestVersion reports them as
 * null.
 */
package uk.co.lannevia.riderintercom

import java.io.BufferedReader
import java.net.HttpURLConnection
import java.net.URL
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

object ApiClient {
    /**
     * These millisecond timeouts apply to every connection opened by post and latestVersion.
     */
    private const val CONNECT_TIMEOUT_MS = 12_000
    private const val READ_TIMEOUT_MS = 15_000

    /** BuildConfig's address, unless the system property riderintercom.api_base_url names another. */
    private val baseUrl: String
        get() = (System.getProperty("riderintercom.api_base_url") ?: BuildConfig.API_BASE_URL).trimEnd('/')

    /**
     * room_id, host_key and server_url are required, since getString throws JSONException when
     * they are absent; room_name falls back to the name that was sent.
     */
    suspend fun createRide(name: String): CreatedRoom = withContext(Dispatchers.IO) {
        val json = post("create.php", JSONObject().put("name", name))
        CreatedRoom(
            roomId = json.getString("room_id"),
            hostKey = json.getString("host_key"),
            roomName = json.optString("room_name", name),
            serverUrl = json.getString("server_url")
        )
    }

    suspend fun joinToken(roomId: String, identity: String, name: String): JoinInfo = withContext(Dispatchers.IO) {
        val json = post("token.php", JSONObject()
            .put("room_id", roomId)
            .put("identity", identity)
            .put("name", name))
        JoinInfo(
            serverUrl = json.getString("server_url"),
            token = json.getString("token"),
            roomName = json.optString("room_name", "Ride")
        )
    }

    suspend fun kick(roomId: String, identity: String, hostKey: String, name: String) = withContext(Dispatchers.IO) {
        post("kick.php", JSONObject()
            .put("room_id", roomId)
            .put("identity", identity)
            .put("host_key", hostKey)
            .put("name", name))
        // Returning Unit gives the function a Unit type rather than the JSONObject that post
        // returns.
        Unit
    }

    suspend fun endRide(roomId: String, hostKey: String) = withContext(Dispatchers.IO) {
        post("end.php", JSONObject()
            .put("room_id", roomId)
            .put("host_key", hostKey))
        Unit
    }

    suspend fun cleanup(roomId: String, identity: String) = withContext(Dispatchers.IO) {
        // Best effort: failures are ignored
        runCatching {
            post("cleanup.php", JSONObject()
                .put("room_id", roomId)
                .put("identity", identity))
        }
        Unit
    }

    suspend fun roomInfo(roomId: String): RoomInfo = withContext(Dispatchers.IO) {
        val json = post("room.php", JSONObject().put("room_id", roomId))
        RoomInfo(
            exists = json.optBoolean("exists", false),
            roomName = json.optString("room_name", "Ride"),
            count = json.optInt("count", 0)
        )
    }

    /**
     * Uses GET instead of post, so it gets no ok or status handling from post. A non-2xx reply
     * makes inputStream throw, which yields null, as do a reply without ok set to true and a blank
     * version_name.
     */
    suspend fun latestVersion(): String? = withContext(Dispatchers.IO) {
        try {
            val conn = (URL("$baseUrl/version.php").openConnection() as HttpURLConnection).apply {
                requestMethod = "GET"
                connectTimeout = CONNECT_TIMEOUT_MS
                readTimeout = READ_TIMEOUT_MS
                setRequestProperty("Accept", "application/json")
            }
            try {
                val text = conn.inputStream.bufferedReader().use(BufferedReader::readText)
                // A blank body becomes an empty object, so ok reads as false and the result is
                // null.
                val json = if (text.isNotBlank()) JSONObject(text) else JSONObject()
                if (json.optBoolean("ok", false)) json.optString("version_name").takeIf(String::isNotBlank) else null
            } finally {
                conn.disconnect()
            }
        } catch (_: Exception) {
            null
        }
    }

    private fun post(path: String, body: JSONObject): JSONObject {
        val conn = (URL("$baseUrl/$path").openConnection() as HttpURLConnection).apply {
            requestMethod = "POST"
            connectTimeout = CONNECT_TIMEOUT_MS
            readTimeout = READ_TIMEOUT_MS
            doOutput = true
            setRequestProperty("Content-Type", "application/json")
            setRequestProperty("Accept", "application/json")
        }
        try {
            conn.outputStream.use { it.write(body.toString().toByteArray()) }
            val code = conn.responseCode
            // errorStream can be null, for example when there is no body, so the safe calls turn
            // that case into an empty string.
            val stream = if (code in 200..299) conn.inputStream else conn.errorStream
            val text = stream?.bufferedReader()?.use(BufferedReader::readText).orEmpty()
            val json = if (text.isNotBlank()) JSONObject(text) else JSONObject()
            // For example, a 200 reply of {"ok":false,"error":"Full"} throws ApiException("Full"),
            // while a 500 with an empty body throws ApiException("Server request failed (500)"). A
            // body that is not JSON makes JSONObject throw before this check.
            if (code !in 200..299 || !json.optBoolean("ok", false)) {
                val msg = json.optString("error", "Server request failed ($code)")
                // 403/404 mean the request can never succeed
                if (code == 403 || code == 404) throw ApiTerminalException(msg) else throw ApiException(msg)
            }
            return json
        } finally {
            // Runs both after a successful return and when any of the steps above throws.
            conn.disconnect()
        }
    }
}
