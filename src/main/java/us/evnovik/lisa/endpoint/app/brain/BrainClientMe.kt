/*
 * Fetches the signed-in user's profile from Brain's /me endpoint with the token and a fixed 15000
 * timeout instead of BrainClient.TIMEOUT_MS. Missing fields get defaults; unlike login, nothing is
 * checked, so an absent username becomes an empty string.
 */
package us.evnovik.lisa.endpoint.app.brain

internal suspend fun brainClientMe(baseUrl: String, token: String): BrainMe {
    val json = BrainClient.getJson(
        "$baseUrl/me",
        token,
        15000,
    )
    return BrainMe(
        username = json.optString("username", ""),
        displayName = json.optString("display_name", json.optString("username", "")),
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
