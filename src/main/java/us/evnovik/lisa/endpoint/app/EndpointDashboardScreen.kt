/*
 * Shows the main dashboard once someone is past the gate: a header with the signed-in name and two
 * action chips, a chat list with LISA, a message box and a status line, or, in place of all of it,
 * the IDE screen while ideOpen is set. All state is remembered inside this composable. The early
 * return only skips the layout while the function itself stays composed, so the chat history, the
 * last reply and the status survive a trip to the IDE and back. Every message goes out through
 * send, which both the SEND chip and the IDE's send-to-LISA hook use. The one shared
 * OwnerTokenStore supplies the base URL, token and profile for each call.
 */
package us.evnovik.lisa.endpoint.app

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import kotlin.coroutines.cancellation.CancellationException
import kotlinx.coroutines.launch
import us.evnovik.lisa.endpoint.app.biosig.BiosigGateController
import us.evnovik.lisa.endpoint.app.brain.BrainClient
import us.evnovik.lisa.endpoint.app.brain.OwnerTokenStore
import us.evnovik.lisa.endpoint.app.brain.brainClientMe
import us.evnovik.lisa.endpoint.app.ui.fieldColors
import us.evnovik.lisa.endpoint.app.ui.gold
import us.evnovik.lisa.endpoint.app.ui.nearBlack
import us.evnovik.lisa.endpoint.app.ui.surfaceDark
import us.evnovik.lisa.endpoint.app.ui.textPrimary
import us.evnovik.lisa.endpoint.app.ui.textSecondary

/**
 * Endpoint dashboard, the parent shell of [RnkIdeScreen]: who is signed in, the chat with LISA, the
 * IDE, and co-owner enrollment with BiosigVoice.
 */
@Composable
fun EndpointDashboardScreen() {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // remember keeps one store for the life of the composition instead of building a new
    // SharedPreferences wrapper on every recomposition.
    val tokenStore = remember { OwnerTokenStore(context) }

    var signedInAs by remember { mutableStateOf("") }
    var status by remember { mutableStateOf("") }
    var message by remember { mutableStateOf("") }
    var lastReply by remember { mutableStateOf("") }
    var ideOpen by remember { mutableStateOf(false) }
    // Insertion order is display order: each send appends the user's line first, then LISA's line
    // when her reply arrives.
    val chat = remember { mutableStateListOf<Pair<String, String>>() } // speaker to text

    // Appends the user's line at once, then asks Brain on the composition's scope; a missing token
    // is sent as an empty string.
    fun send(text: String) {
        chat.add("You" to text)
        scope.launch {
            status = "LISA is thinking…"
            try {
                // lastReply is replaced only on success; after a failure the IDE still receives
                // the previous reply.
                lastReply = BrainClient.chat(tokenStore.baseUrl, tokenStore.token.orEmpty(), text, tokenStore.profile)
                chat.add("LISA" to lastReply)
                status = ""
            } catch (t: Throwable) {
                // Rethrown so that leaving the composition, which cancels this scope, is not shown
                // as a chat error.
                if (t is CancellationException) throw t
                status = t.message ?: "Chat failed"
            }
        }
    }

    // Keyed on Unit, so the profile lookup runs once each time the dashboard enters composition,
    // not on every recomposition; until it returns, the header shows no name.
    LaunchedEffect(Unit) {
        try {
            signedInAs = brainClientMe(tokenStore.baseUrl, tokenStore.token.orEmpty()).displayName
        } catch (t: Throwable) {
            if (t is CancellationException) throw t
            status = t.message ?: "Profile failed"
        }
    }

    if (ideOpen) {
        RnkIdeScreen(
            tokenStore = tokenStore,
            lastAssistantReply = lastReply,
            onClose = { ideOpen = false },
            // A path-tagged fence, the form parsePathFences reads back from LISA's reply.
            onSendToLisa = { path, content -> send("```file:$path\n$content\n```") },
        )
        return
    }

    Column(modifier = Modifier.fillMaxSize().background(nearBlack)) {
        Row(
            modifier = Modifier.fillMaxWidth().background(surfaceDark).padding(horizontal = 12.dp, vertical = 10.dp),
            horizontalArrangement = Arrangement.spacedBy(6.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Text("LISA", color = gold, fontWeight = FontWeight.Bold, style = MaterialTheme.typography.titleMedium)
            // A blank name, before the lookup returns or after it fails, leaves an empty label
            // that still takes the row's spare width and keeps the chips at the right edge.
            Text(
                if (signedInAs.isBlank()) "" else "Signed in as $signedInAs",
                modifier = Modifier.weight(1f),
                color = textSecondary,
                style = MaterialTheme.typography.labelSmall,
            )
            IdeChip("IDE", active = false) { ideOpen = true }
            // Enrollment is handed to BiosigGateController with the Android context; the dashboard
            // keeps no enrollment state of its own.
            IdeChip("ENROLL CO-OWNER", active = false) { BiosigGateController.beginCoOwnerEnrollment(context) }
        }
        LazyColumn(
            modifier = Modifier.weight(1f).fillMaxWidth().padding(12.dp),
            verticalArrangement = Arrangement.spacedBy(6.dp),
        ) {
            // Each Pair is destructured into speaker and text; only LISA's lines are drawn in
            // gold.
            items(chat) { (speaker, text) ->
                Text("$speaker: $text", color = if (speaker == "LISA") gold else textPrimary, style = MaterialTheme.typography.bodySmall)
            }
        }
        Row(
            modifier = Modifier.fillMaxWidth().background(surfaceDark).padding(8.dp),
            horizontalArrangement = Arrangement.spacedBy(6.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            OutlinedTextField(
                value = message,
                onValueChange = { message = it },
                modifier = Modifier.weight(1f),
                placeholder = { Text("Message LISA", color = textSecondary) },
                colors = fieldColors(),
            )
            // The text is trimmed before sending and the field is cleared straight away, so a
            // failed request does not give the typed text back.
            IdeChip("SEND", active = true) {
                if (message.isBlank()) {
                    status = "Type a message first"
                } else {
                    send(message.trim())
                    message = ""
                }
            }
        }
        if (status.isNotBlank()) {
            Text(
                status,
                modifier = Modifier.fillMaxWidth().background(surfaceDark).padding(horizontal = 12.dp, vertical = 4.dp),
                color = textSecondary,
                style = MaterialTheme.typography.labelSmall,
            )
        }
    }
}
