package us.evnovik.lisa.endpoint.app.biosig

import android.content.Context
import java.security.SecureRandom

/**
 * Holds the device key that pairs this phone with the BiosigVoice daemon for the open session.
 * [BiosigGateController] stores the key and hands it back at [init].
 */
object ProximityChannel {
    private var deviceKey: String? = null

    fun init(context: Context, storedKey: String?) {
        deviceKey = storedKey
    }

    /** A new random 256-bit key, hex encoded; it becomes the key of this channel. */
    fun generateDeviceKey(): String {
        val bytes = ByteArray(32).also { SecureRandom().nextBytes(it) }
        return bytes.joinToString("") { "%02x".format(it) }.also { deviceKey = it }
    }

    /** The session is over: the key is released until the next init or enrollment. */
    fun onSessionEnded() {
        deviceKey = null
    }
}
