/*
 * Starts the endpoint supervisor as a foreground service, then draws a Compose screen chosen by
 * the gate state that BiosigGateController exposes. Some states show a screen; others launch a
 * suspend routine that POSTs to the biosig daemon through askDaemon. That routine reads
 * session_id, owner_id or message from the JSON reply and reports the result to the controller.
 * The controller's state change then recomposes the screen into the next branch. Wherever the gate
 * is checked, an unreachable daemon sends it back to the drive check, but the authenticated
 * session watcher ignores such failures.
 */
package us.evnovik.lisa.endpoint.app

import android.content.Intent
import android.os.Bundle
import androidx.activity.compose.setContent
import androidx.compose.foundation.layout.Box
import androidx.compose.material3.Text
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.core.content.ContextCompat
import androidx.fragment.app.FragmentActivity
import kotlin.coroutines.cancellation.CancellationException
import kotlinx.coroutines.delay
import org.json.JSONObject
import us.evnovik.lisa.endpoint.app.biosig.BiosigGateController
import us.evnovik.lisa.endpoint.app.biosig.BiosigGateState
import us.evnovik.lisa.endpoint.app.biosig.FingerprintGate
import us.evnovik.lisa.endpoint.app.biosig.MiabStatusResponse
import us.evnovik.lisa.endpoint.app.brain.BrainClient
import us.evnovik.lisa.endpoint.app.brain.BrainConfig
import us.evnovik.lisa.endpoint.app.brain.FriendLoginScreen
import us.evnovik.lisa.endpoint.app.ui.gold
import us.evnovik.lisa.endpoint.core.service.EndpointSupervisorService
import us.evnovik.lisa.endpoint.models.OwnerRegistry
import us.evnovik.lisa.endpoint.storage.OwnerRegistryStore

/**
 * Main Activity
 *
 * Starts the endpoint supervisor service and shows the screen for the current gate state.
 *
 * Boot flow (Biosig gate):
 *   FINGERPRINT   → fingerprint or friend skip
 *   DRIVE_CHECK   → "Opening chat…" while the drive check runs
 *   ENROLL        → owner enrollment
 *   AUTH          → session authentication
 *   FRIEND_LOGIN  → friend login screen
 *   AUTHENTICATED → endpoint dashboard
 */
class MainActivity : FragmentActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        val supervisorIntent = Intent(this, EndpointSupervisorService::class.java)
        ContextCompat.startForegroundService(this, supervisorIntent)
        // Runs before setContent, so the gate state is first collected only after the controller
        // has been initialised with this activity.
        BiosigGateController.init(this)

        setContent {
            // collectAsState recomposes this content on every state change, and each new value
            // selects a different branch of the when below.
            val gateState by BiosigGateController.state.collectAsState()
            val daemonUrl = BrainConfig.DEFAULT_BIOSIG_DAEMON_URL
            val friendChatMode = true

            val registry = OwnerRegistryStore(this@MainActivity)
            val pendingId = BiosigGateController.pendingEnrollOwnerId
                ?: BiosigGateController.defaultEnrollOwnerId()
            // Fails fast when the pending owner is neither stored nor seeded.
            registry.find(pendingId) ?: OwnerRegistry.seed().first {
                // The pending id is normalized before comparing with seeded ids; if nothing
                // matches, first throws NoSuchElementException and composition fails.
                it.ownerId == OwnerRegistry.normalizeOwnerId(pendingId)
            }

            // Both values are remembered, so they survive recomposition; the status starts as not
            // enrolled until something replaces it.
            val showMiabPrompt = remember { mutableStateOf(false) }
            val miabStatus = remember { mutableStateOf(MiabStatusResponse(enrolled = false)) }

            // Both keys are fixed values here, so this runs once when the content first composes
            // and sets the prompt flag only outside friend chat mode.
            LaunchedEffect(daemonUrl, friendChatMode) {
                if (!friendChatMode) {
                    showMiabPrompt.value = !miabStatus.value.enrolled
                }
            }

            Box(modifier = Modifier, contentAlignment = Alignment.TopStart) {
                when (gateState) {
                    BiosigGateState.FINGERPRINT -> {
                        FingerprintGate(
                            onAuthenticated = {
                                BiosigGateController.onFingerprintUnlocked(this@MainActivity)
                            },
                            allowFriendMode = friendChatMode,
                            onFriendSkip = {
                                BiosigGateController.onFriendSkipFingerprint(this@MainActivity)
                            },
                        )
                    }

                    BiosigGateState.DRIVE_CHECK -> {
                        Text(
                            text = "Opening chat…",
                            modifier = Modifier.align(Alignment.Center),
                            color = gold,
                        )
                        // The effect starts when this branch enters composition and is cancelled
                        // when the state leaves DRIVE_CHECK, which also stops the polling loop at
                        // its next suspension.
                        LaunchedEffect(Unit) {
                            runDriveCheck(this@MainActivity)
                        }
                    }

                    BiosigGateState.ENROLL -> {
                        // Runs a single enrollment attempt each time the state becomes ENROLL; if
                        // the reply leaves the state unchanged, no retry is started.
                        LaunchedEffect(Unit) {
                            runEnroll(this@MainActivity)
                        }
                    }

                    BiosigGateState.AUTH -> {
                        // Runs a single authentication attempt per entry into AUTH, as with
                        // ENROLL.
                        LaunchedEffect(Unit) {
                            runAuth(this@MainActivity)
                        }
                    }

                    BiosigGateState.FRIEND_LOGIN -> {
                        FriendLoginScreen(
                            onLoginComplete = { result ->
                                BiosigGateController.onFriendLoggedIn(this@MainActivity, result.username)
                            },
                        )
                    }

                    BiosigGateState.AUTHENTICATED -> {
                        // The session id is a key of the effect below, so a new session restarts
                        // the watcher and cancels the old one.
                        val sessionId = BiosigGateController.sessionId
                        LaunchedEffect(daemonUrl, sessionId, friendChatMode) {
                            runAuthenticatedSession(
                                friendChatMode = friendChatMode,
                                sessionId = sessionId,
                                daemonUrl = daemonUrl,
                            )
                        }
                        // The dashboard is drawn while the effect above polls the session in the
                        // background.
                        EndpointDashboardScreen()
                    }
                }

                // Declared after the gate content inside the same Box, so the prompt draws on top
                // of it.
                if (showMiabPrompt.value && !friendChatMode) {
                    MiabEnrollmentPrompt(
                        onPrimaryClick = { dismissMiabPrimary(showMiabPrompt) },
                        onSecondaryClick = { dismissMiabSecondary(showMiabPrompt) },
                    )
                }
            }
        }
    }

    /** Asks the daemon until the drive (EEG cap) is ready; an unreachable daemon counts as not ready. */
    private suspend fun runDriveCheck(activity: MainActivity) {
        // A null reply gives null and a reply without "ready" gives false; both keep the loop
        // going, with DAEMON_RETRY_MS (1000 ms) between tries.
        while (askDaemon("drive", JSONObject())?.optBoolean("ready") != true) {
            delay(DAEMON_RETRY_MS)
        }
        onDriveReady(activity)
    }

    private suspend fun runEnroll(activity: MainActivity) {
        // Uses the same owner fallback as onCreate, so the id sent matches the one checked against
        // the registry.
        val ownerId = BiosigGateController.pendingEnrollOwnerId ?: BiosigGateController.defaultEnrollOwnerId()
        val answer = askDaemon("enroll", JSONObject().put("owner_id", ownerId))
        // orEmpty turns a missing reply into "", so the blank check below covers both a null
        // answer and a reply with no session.
        val sessionId = answer?.optString("session_id").orEmpty()
        when {
            // The null case is tested first, so answer is smart-cast to non-null in the branches
            // after it.
            answer == null -> BiosigGateController.redirectToDriveCheck()
            // Prefers the owner id the daemon returns and falls back to the id that was requested.
            sessionId.isNotBlank() -> onEnrolled(activity, sessionId, answer.optString("owner_id", ownerId))
            else -> handleEnrollMessage(answer.optString("message"))
        }
    }

    /** Signs in whoever wears the cap. */
    private suspend fun runAuth(activity: MainActivity) {
        val answer = askDaemon("auth", JSONObject())
        val sessionId = answer?.optString("session_id").orEmpty()
        when {
            answer == null -> BiosigGateController.redirectToDriveCheck()
            // optString gives "" when the reply has no owner_id, so the controller can receive an
            // empty owner id.
            sessionId.isNotBlank() -> onSessionOpened(activity, sessionId, answer.optString("owner_id"))
            else -> handleSessionMessage(activity, answer.optString("message"))
        }
    }

    /**
     * Watches the daemon session while authenticated and ends it once the daemon has closed it. A
     * friend sign-in has no session to watch; an unreachable daemon leaves the session open.
     */
    private suspend fun runAuthenticatedSession(friendChatMode: Boolean, sessionId: String?, daemonUrl: String) {
        // Returns at once, so no polling starts when there is no session id.
        if (sessionId == null) return
        while (true) {
            // The delay comes before the request, so the first check happens SESSION_POLL_MS (3000
            // ms) after entering AUTHENTICATED.
            delay(SESSION_POLL_MS)
            val answer = askDaemon("session", JSONObject().put("session_id", sessionId), daemonUrl)
            // Only an explicit "open": false ends the session: a missing field defaults to true,
            // and a null reply compares as null, which is not false.
            if (answer?.optBoolean("open", true) == false) {
                BiosigGateController.onSessionEnded()
                return
            }
        }
    }

    /** POSTs to the BiosigVoice daemon; null when it cannot be reached or answers with an error. */
    private suspend fun askDaemon(
        call: String,
        body: JSONObject,
        daemonUrl: String = BrainConfig.DEFAULT_BIOSIG_DAEMON_URL,
    ): JSONObject? =
        try {
            // For call "drive" this posts to "<daemonUrl>/biosig/drive" with the given timeout and
            // no authentication.
            BrainClient.postJsonNoAuth("$daemonUrl/biosig/$call", body, DAEMON_TIMEOUT_MS)
        } catch (e: CancellationException) {
            // Rethrown so that an effect cancelled by a state change actually stops instead of
            // treating the cancellation as an unreachable daemon.
            throw e
        } catch (e: Exception) {
            null
        }

    private fun onDriveReady(activity: MainActivity) {
        BiosigGateController.onDriveReady(activity)
    }

    private fun onEnrolled(activity: MainActivity, sessionId: String, ownerId: String) {
        BiosigGateController.onEnrolled(activity, sessionId, ownerId)
    }

    private fun handleEnrollMessage(msg: String) {
        // Enrollment redirects pass true to redirectToDriveCheck, unlike the session path;
        // messages not listed leave the gate state unchanged.
        when (msg) {
            "drive-required", "fleet-ack-required" ->
                BiosigGateController.redirectToDriveCheck(true)
            "already-enrolled" -> BiosigGateController.redirectToAuth()
            else -> {}
        }
    }

    private fun onSessionOpened(activity: MainActivity, sessionId: String, ownerId: String) {
        BiosigGateController.onSessionOpened(activity, sessionId, ownerId)
    }

    private fun handleSessionMessage(activity: MainActivity, msg: String) {
        // "needs-enroll" starts co-owner enrollment for the default owner id; any other message
        // leaves the state as it is.
        when (msg) {
            "drive-required", "fleet-ack-required" ->
                BiosigGateController.redirectToDriveCheck()
            "needs-enroll" ->
                BiosigGateController.beginCoOwnerEnrollment(
                    activity,
                    BiosigGateController.defaultEnrollOwnerId(),
                )
        }
    }

    /**
     * Both prompt actions only hide the prompt; neither changes enrollment.
     */
    private fun dismissMiabPrimary(showMiabPrompt: MutableState<Boolean>) {
        showMiabPrompt.value = false
    }

    private fun dismissMiabSecondary(showMiabPrompt: MutableState<Boolean>) {
        showMiabPrompt.value = false
    }

    private companion object {
        /**
         * Timeout handed to BrainClient for each daemon POST.
         */
        const val DAEMON_TIMEOUT_MS = 10000
        /**
         * Pause between drive readiness checks.
         */
        const val DAEMON_RETRY_MS = 1000L
        /**
         * Interval between session open checks while authenticated.
         */
        const val SESSION_POLL_MS = 3000L
    }
}
