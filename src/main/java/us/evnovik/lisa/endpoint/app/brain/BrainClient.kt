/*
 * Wraps every Brain call in one private request helper. The helper opens an HttpURLConnection on
 * Dispatchers.IO, sends an optional bearer token and JSON body, and returns the reply parsed as a
 * JSONObject. The public calls only build URLs or bodies and map reply fields into the data
 * classes above. They use optString and optJSONArray, so missing fields become empty strings or
 * empty lists rather than errors, and any status outside 200 to 299 becomes a BrainException.
 */
package us.evnovik.lisa.endpoint.app.brain

import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

/** Brain answered with an error status, or with an answer the app cannot use. */
class BrainException(message: String) : Exception(message)

data class BrainLoginResult(
    val token: String,
    val username: String,
    val displayName: String,
    val allowsCoding: Boolean,
    val isCurator: Boolean,
    val persona: String,
    val defaultProfile: String,
    val privateCollectionId: String,
    val raw: JSONObject,
)

data class BrainMe(
    val username: String,
    val displayName: String,
    val allowsCoding: Boolean,
    val isCurator: Boolean,
    val persona: String,
    val defaultProfile: String,
    val privateCollectionId: String,
    val raw: JSONObject,
)

/** A file or folder of the workspace; [type] is "dir" or "file". */
data class WorkspaceTreeEntry(val path: String, val name: String, val type: String)

/** The workspace root's name, and the entries of one listed folder (none for the root call). */
data class WorkspaceTree(val root: String, val entries: List<WorkspaceTreeEntry>)

data class WorkspaceFile(val path: String, val content: String)

data class WorkspaceSearchResult(val matches: List<WorkspaceTreeEntry>)

/** JSON over HTTP to Brain (and the BiosigVoice daemon), off the main thread. */
object BrainClient {
    const val TIMEOUT_MS = 20000

    suspend fun postJsonNoAuth(url: String, body: JSONObject, timeoutMs: Int): JSONObject =
        request("POST", url, null, body, timeoutMs)

    suspend fun getJson(url: String, token: String, timeoutMs: Int): JSONObject =
        request("GET", url, token, null, timeoutMs)

    /**
     * Only the root's name is read; the entry list is left empty.
     */
    suspend fun workspaceRoot(baseUrl: String, token: String): WorkspaceTree =
        WorkspaceTree(getJson("$baseUrl/workspace/root", token, TIMEOUT_MS).optString("root"), emptyList())

    suspend fun workspaceTree(baseUrl: String, token: String, dirPath: String, depth: Int): WorkspaceTree {
        // Query values are URL-encoded; depth is passed as given, leaving its meaning to Brain.
        val json = getJson("$baseUrl/workspace/tree?path=${encode(dirPath)}&depth=$depth", token, TIMEOUT_MS)
        return WorkspaceTree(json.optString("root"), entries(json, "entries"))
    }

    suspend fun workspaceFileGet(baseUrl: String, token: String, path: String): WorkspaceFile {
        val json = getJson("$baseUrl/workspace/file?path=${encode(path)}", token, TIMEOUT_MS)
        // If the reply carries no path, the requested path is kept.
        return WorkspaceFile(json.optString("path", path), json.optString("content"))
    }

    suspend fun workspaceFilePut(baseUrl: String, token: String, path: String, content: String) {
        val body = JSONObject().put("path", path).put("content", content)
        // The reply body is discarded, so callers learn only whether the call threw.
        request("PUT", "$baseUrl/workspace/file", token, body, TIMEOUT_MS)
    }

    suspend fun workspaceSearch(baseUrl: String, token: String, q: String, limit: Int): WorkspaceSearchResult {
        val json = getJson("$baseUrl/workspace/search?q=${encode(q)}&limit=$limit", token, TIMEOUT_MS)
        return WorkspaceSearchResult(entries(json, "matches"))
    }

    /** Sends one message to LISA under the given profile; returns her reply. */
    suspend fun chat(baseUrl: String, token: String, message: String, profile: String): String {
        val body = JSONObject().put("message", message).put("profile", profile)
        // A reply without a reply field yields an empty string, not an error.
        return request("POST", "$baseUrl/chat", token, body, TIMEOUT_MS).optString("reply")
    }

    /**
     * Form encoding: a slash becomes %2F and a space becomes +, so "src/Main.kt" is sent as
     * "src%2FMain.kt".
     */
    private fun encode(value: String) = URLEncoder.encode(value, "UTF-8")

    private fun entries(json: JSONObject, key: String): List<WorkspaceTreeEntry> {
        // A missing or non-array key gives an empty list, and an entry without a type counts as a
        // file.
        val array = json.optJSONArray(key) ?: return emptyList()
        return List(array.length()) { i ->
            val e = array.getJSONObject(i)
            WorkspaceTreeEntry(e.optString("path"), e.optString("name"), e.optString("type", "file"))
        }
    }

    private suspend fun request(
        method: String,
        url: String,
        token: String?,
        body: JSONObject?,
        timeoutMs: Int,
    ): JSONObject = withContext(Dispatchers.IO) {
        val conn = URL(url).openConnection() as HttpURLConnection
        try {
            conn.requestMethod = method
            conn.connectTimeout = timeoutMs
            conn.readTimeout = timeoutMs
            // A null token sends no Authorization header at all, as postJsonNoAuth needs; an empty
            // token still sends "Bearer ".
            if (token != null) conn.setRequestProperty("Authorization", "Bearer $token")
            if (body != null) {
                conn.doOutput = true
                conn.setRequestProperty("Content-Type", "application/json")
                // Reading responseCode sends the request, so the body must be written before it;
                // the JSON text goes out as UTF-8 bytes.
                conn.outputStream.use { it.write(body.toString().toByteArray()) }
            }
            val ok = conn.responseCode in 200..299
            // Error replies come from errorStream, which may be null; in either case a missing
            // body turns into an empty string.
            val text = (if (ok) conn.inputStream else conn.errorStream)?.bufferedReader()?.use { it.readText() }.orEmpty()
            // An empty body becomes an empty object, while a body that is not a JSON object makes
            // this constructor throw JSONException.
            val json = if (text.isBlank()) JSONObject() else JSONObject(text)
            // For example, a 404 whose body is {"error":"no such file"} throws BrainException("no
            // such file"), while an empty 500 gives "Brain answered HTTP 500".
            if (!ok) throw BrainException(json.optString("error", "Brain answered HTTP ${conn.responseCode}"))
            json
        } finally {
            // The connection is released whether the call returns or throws.
            conn.disconnect()
        }
    }
}
