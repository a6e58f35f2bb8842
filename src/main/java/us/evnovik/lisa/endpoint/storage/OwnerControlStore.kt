package us.evnovik.lisa.endpoint.storage

import android.content.Context
import us.evnovik.lisa.endpoint.models.OwnerRegistry

/** Which owner is in control of the endpoint, and the BiosigVoice session they opened. */
class OwnerControlStore(context: Context) {
    data class Config(val ownerId: String, val sessionId: String?)

    private val prefs = context.getSharedPreferences("owner_control", Context.MODE_PRIVATE)

    fun setActiveOwner(ownerId: String, sessionId: String) {
        prefs.edit().putString("owner_id", ownerId).putString("session_id", sessionId).apply()
    }

    /** The primary owner is in control until another one is set. */
    fun loadConfig(): Config = Config(
        ownerId = prefs.getString("owner_id", null) ?: OwnerRegistry.seed().first().ownerId,
        sessionId = prefs.getString("session_id", null),
    )
}
