/*
 * Holds Brain settings: a collection id constant and two base URLs read from JVM system
 * properties, each with a built-in default.
 */
package us.evnovik.lisa.endpoint.app.brain

/**
 * The URL getters read the property on every access, so a property set later takes effect on the
 * next read.
 */
object BrainConfig {
    const val PRIVATE_OWNER_COLLECTION = "private-owner"

    /** Default Brain base URL (no trailing slash); the lisa.brain.url property points it elsewhere. */
    val DEFAULT_BASE_URL: String
        get() = System.getProperty("lisa.brain.url", "https://brain.example")

    /** BiosigVoice companion daemon base URL; the lisa.biosig.url property points it elsewhere. */
    val DEFAULT_BIOSIG_DAEMON_URL: String
        get() = System.getProperty("lisa.biosig.url", "https://brain.example")
}
