package us.evnovik.lisa.endpoint.app.brain

object BrainConfig {
    const val PRIVATE_OWNER_COLLECTION = "private-owner"

    /** Default Brain base URL (no trailing slash). */
    val DEFAULT_BASE_URL = "https://brain.example"

    /** BiosigVoice companion daemon base URL. */
    val DEFAULT_BIOSIG_DAEMON_URL = "https://brain.example"
}
