/*
 * Shows a lock screen whose UNLOCK chip opens the system biometric prompt. It calls
 * onAuthenticated on success and shows the system's error text otherwise; the friend chip appears
 * only when friend mode is allowed.
 */
package us.evnovik.lisa.endpoint.app.biosig

import androidx.biometric.BiometricManager.Authenticators.BIOMETRIC_WEAK
import androidx.biometric.BiometricManager.Authenticators.DEVICE_CREDENTIAL
import androidx.biometric.BiometricPrompt
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.core.content.ContextCompat
import androidx.fragment.app.FragmentActivity
import us.evnovik.lisa.endpoint.app.IdeChip
import us.evnovik.lisa.endpoint.app.ui.gold
import us.evnovik.lisa.endpoint.app.ui.nearBlack
import us.evnovik.lisa.endpoint.app.ui.textSecondary

/** Fingerprint (or PIN) lock in front of the endpoint; friends may skip it when [allowFriendMode]. */
@Composable
fun FingerprintGate(onAuthenticated: () -> Unit, allowFriendMode: Boolean, onFriendSkip: () -> Unit) {
    // BiometricPrompt needs a FragmentActivity, so this cast throws ClassCastException if the
    // screen is hosted by any other kind of context.
    val activity = LocalContext.current as FragmentActivity
    var status by remember { mutableStateOf("") }

    fun unlock() {
        // Only success and error are handled: a rejected finger lets the system prompt retry on
        // its own and leaves the status unchanged.
        val callback = object : BiometricPrompt.AuthenticationCallback() {
            override fun onAuthenticationSucceeded(result: BiometricPrompt.AuthenticationResult) = onAuthenticated()

            override fun onAuthenticationError(errorCode: Int, errString: CharSequence) {
                status = errString.toString()
            }
        }
        // With DEVICE_CREDENTIAL allowed, the PIN, pattern or password is the fallback, which is
        // why no negative button is set; BiometricPrompt rejects one in that mode.
        val info = BiometricPrompt.PromptInfo.Builder()
            .setTitle("Unlock LISA endpoint")
            .setAllowedAuthenticators(BIOMETRIC_WEAK or DEVICE_CREDENTIAL)
            .build()
        // Callbacks run on the main executor, so the status state is written on the main thread;
        // each click builds a new prompt.
        BiometricPrompt(activity, ContextCompat.getMainExecutor(activity), callback).authenticate(info)
    }

    Column(
        modifier = Modifier.fillMaxSize().background(nearBlack).padding(24.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        Text("Fingerprint gate", color = gold, fontWeight = FontWeight.Bold, style = MaterialTheme.typography.titleMedium)
        IdeChip("UNLOCK", active = true) { unlock() }
        if (allowFriendMode) IdeChip("CONTINUE AS FRIEND", active = false, onClick = onFriendSkip)
        if (status.isNotBlank()) Text(status, color = textSecondary, style = MaterialTheme.typography.labelSmall)
    }
}
