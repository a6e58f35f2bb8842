/*
 * Posts the username and password as JSON to Brain's login endpoint without auth, using
 * BrainClient's standard timeout, and maps the reply into a BrainLoginResult. A blank or missing
 * token throws BrainException. Other absent fields take defaults, with the typed username filling
 * in for user and display name, and the raw JSON is kept.
 */
package us.evnovik.lisa.endpoint.app.brain

import org.json.JSONObject

/**
 * Friend login: POST /auth/login with username + password.
 * Response includes token, default_profile, private_collection_id.
 */
internal suspend fun brainClientLogin(
    username: String,
    password: String,
    baseUrl: String,
): BrainLoginResult {
    val body = JSONObject()
        .put("username", username)
        .put("password", password)
    val json = BrainClient.postJsonNoAuth(
        "$baseUrl/auth/login",
        body,
        BrainClient.TIMEOUT_MS,
    )
    val token = json.optString("token", "")
    if (token.isBlank()) {
        throw BrainException("Login response missing token")
    }
    return BrainLoginResult(
        token = token,
        username = json.optString("user", username),
        displayName = json.optString("display_name", json.optString("user", username)),
        allowsCoding = json.optBoolean("allows_coding", false),
        isCurator = json.optBoolean("is_curator", false),
        persona = json.optString("persona", ""),
        defaultProfile = json.optString("default_profile", "wren"),
        privateCollectionId = json.optString(
            "private_collection_id",
            "",
        ),
        raw = json,
    )
}
