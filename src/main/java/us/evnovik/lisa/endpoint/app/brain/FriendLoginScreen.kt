/*
 * Collects a username and password, checks that both are filled, then signs in to Brain on the
 * composition's coroutine scope. The Brain base URL comes from OwnerTokenStore. The returned token
 * is written back to that same store before the caller is told, so the screen that follows can
 * read it. Failures are shown in the status line under the form.
 */
package us.evnovik.lisa.endpoint.app.brain

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp
import kotlin.coroutines.cancellation.CancellationException
import kotlinx.coroutines.launch
import us.evnovik.lisa.endpoint.app.IdeChip
import us.evnovik.lisa.endpoint.app.ui.fieldColors
import us.evnovik.lisa.endpoint.app.ui.gold
import us.evnovik.lisa.endpoint.app.ui.nearBlack
import us.evnovik.lisa.endpoint.app.ui.textSecondary

/** Friend sign-in to Brain with username and password; the token is saved before [onLoginComplete]. */
@Composable
fun FriendLoginScreen(onLoginComplete: (BrainLoginResult) -> Unit) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    var username by remember { mutableStateOf("") }
    var password by remember { mutableStateOf("") }
    var status by remember { mutableStateOf("") }

    // Blank fields stop here without a network call.
    fun logIn() {
        if (username.isBlank() || password.isBlank()) {
            status = "Enter username and password"
            return
        }
        scope.launch {
            status = "Signing in…"
            try {
                // A fresh store for each attempt reads the base URL as it is at the moment of the
                // click.
                val store = OwnerTokenStore(context)
                // Only the username is trimmed; the password is sent exactly as typed, spaces
                // included.
                val result = brainClientLogin(username.trim(), password, store.baseUrl)
                // saveToken writes with apply, so the in-memory preferences hold the token at once
                // even though the disk write happens later.
                store.saveToken(result.token)
                onLoginComplete(result)
            } catch (t: Throwable) {
                // Rethrown so that cancelling the scope when the screen leaves composition is not
                // reported as a login failure.
                if (t is CancellationException) throw t
                status = t.message ?: "Login failed"
            }
        }
    }

    Column(
        modifier = Modifier.fillMaxSize().background(nearBlack).padding(24.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        Text("Friend login", color = gold, fontWeight = FontWeight.Bold, style = MaterialTheme.typography.titleMedium)
        OutlinedTextField(
            value = username,
            onValueChange = { username = it },
            modifier = Modifier.fillMaxWidth(),
            label = { Text("Username") },
            singleLine = true,
            colors = fieldColors(),
        )
        // Masks the password on screen only; the state still holds the plain text.
        OutlinedTextField(
            value = password,
            onValueChange = { password = it },
            modifier = Modifier.fillMaxWidth(),
            label = { Text("Password") },
            singleLine = true,
            visualTransformation = PasswordVisualTransformation(),
            colors = fieldColors(),
        )
        IdeChip("LOG IN", active = true) { logIn() }
        if (status.isNotBlank()) Text(status, color = textSecondary, style = MaterialTheme.typography.labelSmall)
    }
}
