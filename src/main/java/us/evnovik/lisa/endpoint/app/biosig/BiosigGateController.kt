/*
 * Runs the app's entry gate as one StateFlow of BiosigGateState that the UI follows, alongside
 * in-memory session, active owner, pending enrollment target and a one-shot force-enroll flag.
 * init comes first: it moves the legacy enrolled flag into the owner registry, passes the stored
 * device key to ProximityChannel, clears the in-memory fields and picks FRIEND_LOGIN or
 * FINGERPRINT from whether a Brain token is stored. Each later callback (unlock, friend login,
 * drive ready, enrollment, session open or end) writes owner and token data through the stores and
 * then sets the next state. The force flag set before DRIVE_CHECK is used up by the next
 * onDriveReady.
 */
package us.evnovik.lisa.endpoint.app.biosig

import android.content.Context

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow

import us.evnovik.lisa.endpoint.app.brain.BrainConfig
import us.evnovik.lisa.endpoint.app.brain.FriendTokenBootstrap
import us.evnovik.lisa.endpoint.app.brain.OwnerTokenStore
import us.evnovik.lisa.endpoint.models.OwnerRegistry
import us.evnovik.lisa.endpoint.storage.OwnerControlStore
import us.evnovik.lisa.endpoint.storage.OwnerRegistryStore

/**
 * Gate state machine for BiosigVoice.
 *
 * Flow:
 *   FINGERPRINT → (unlock) → FRIEND_LOGIN (if no Brain token) → FINGERPRINT
 *   FINGERPRINT → (unlock with Brain token) → AUTHENTICATED
 *   DRIVE_CHECK → (drive ready) → ENROLL or AUTH → … → AUTHENTICATED
 */
object BiosigGateController {
    /**
     * SharedPreferences file for the legacy enrolled flag and the proximity device key; init reads
     * both keys and onEnrolled writes both.
     */
    private const val PREF_FILE = "biosig_gate"
    private const val KEY_ENROLLED = "enrolled"
    private const val KEY_DEVICE_KEY = "device_key"

    /**
     * The FINGERPRINT start value is replaced by init; every transition is a write to this single
     * flow.
     */
    private val _state = MutableStateFlow(BiosigGateState.FINGERPRINT)
    val state: StateFlow<BiosigGateState> = _state

    /**
     * Null until enrollment or auth opens a session; friend login, entering the friend app and
     * onSessionEnded clear it again.
     */
    private var _sessionId: String? = null
    val sessionId: String?
        get() = _sessionId

    /**
     * Friend paths set "juniper" or the trimmed login name; enrollment and auth set the normalized
     * owner id.
     */
    private var _activeOwnerId: String? = null
    val activeOwnerId: String?
        get() = _activeOwnerId

    /** Owner row the enrollment flow is currently targeting (primary or co-owner). */
    private var _pendingEnrollOwnerId: String? = null
    val pendingEnrollOwnerId: String?
        get() = _pendingEnrollOwnerId

    /** When true, next EEG ready goes to ENROLL even if someone is already enrolled. */
    private var _forceEnrollAfterDrive: Boolean = false

    /**
     * Resets every in-memory field, so calling it again drops any open session and pending
     * enrollment.
     */
    fun init(context: Context) {
        val prefs = context.getSharedPreferences(PREF_FILE, Context.MODE_PRIVATE)
        val registry = OwnerRegistryStore(context)
        val owners = registry.loadOwners()

        // One-time migration: legacy global enrolled flag → primary owner row.
        if (prefs.getBoolean(KEY_ENROLLED, false) && owners.none { it.enrolled }) {
            registry.markEnrolled("alder")
        }

        // Passes null when no enrollment has stored a key yet.
        val storedKey = prefs.getString(KEY_DEVICE_KEY, null)
        ProximityChannel.init(context, storedKey)

        // Start at fingerprint when a Brain token is stored; otherwise go to friend login.
        _sessionId = null
        _activeOwnerId = null
        _pendingEnrollOwnerId = null
        _forceEnrollAfterDrive = false
        val store = OwnerTokenStore(context)
        // Overwrites any stored base URL with the configured default on every init.
        store.saveBaseUrl(BrainConfig.DEFAULT_BASE_URL)
        FriendTokenBootstrap.ensureTokenSaved(context)
        // Checked after FriendTokenBootstrap runs, so any token it saved counts here.
        _state.value = if (store.getToken().isNullOrBlank()) {
            BiosigGateState.FRIEND_LOGIN
        } else {
            BiosigGateState.FINGERPRINT
        }
    }

    /** PIN/biometric succeeded — must still pass Brain friend auth. */
    fun onFingerprintUnlocked(context: Context) {
        // Drops a pending forced enrollment so the next drive-ready follows the registry.
        _forceEnrollAfterDrive = false
        enterFriendApp(context)
    }

    /** Skips the fingerprint step and enters the friend app. */
    fun onFriendSkipFingerprint(context: Context) {
        // Unlike the fingerprint path, leaves the force-enroll flag as it is.
        enterFriendApp(context)
    }

    /**
     * Friend login succeeded (username/password). Move to fingerprint lock.
     */
    fun onFriendLoggedIn(context: Context, username: String?) {
        // Null or blank names fall back to "juniper"; "  x  " becomes "x".
        val who = username?.trim()?.ifBlank { null } ?: "juniper"
        _activeOwnerId = who
        _sessionId = null
        // The profile saved is "wren" whatever the username.
        OwnerTokenStore(context).saveProfile("wren")
        _state.value = BiosigGateState.FINGERPRINT
    }

    /**
     * Needs a stored Brain token; without one it only switches to FRIEND_LOGIN and touches no
     * other field.
     */
    private fun enterFriendApp(context: Context) {
        val store = OwnerTokenStore(context)
        if (store.getToken().isNullOrBlank()) {
            // Friend has not logged in yet. Send them to Brain username/password.
            _state.value = BiosigGateState.FRIEND_LOGIN
            return
        }
        _activeOwnerId = "juniper"
        _sessionId = null
        store.saveProfile("wren")
        _state.value = BiosigGateState.AUTHENTICATED
    }

    /** Primary owner by default; the co-owner when the default friend user is that co-owner. */
    fun defaultEnrollOwnerId(): String =
        if ("friend"
                .equals("wren", ignoreCase = true)
        ) {
            "wren"
        } else {
            "alder"
        }

    /** Called when EEG hardware reports ready. */
    fun onDriveReady(context: Context) {
        val registry = OwnerRegistryStore(context)
        // Read and cleared together, so a forced enrollment applies to exactly one drive-ready
        // call.
        val forceEnroll = _forceEnrollAfterDrive
        _forceEnrollAfterDrive = false
        // With someone enrolled and no forced run, go to EEG auth and drop any pending target.
        if (!forceEnroll && registry.anyEnrolled()) {
            _pendingEnrollOwnerId = null
            _state.value = BiosigGateState.AUTH
        } else {
            // A target already chosen, for example by beginCoOwnerEnrollment, is kept; only a null
            // target is filled in.
            _pendingEnrollOwnerId = _pendingEnrollOwnerId ?: run {
                if ("friend".equals("wren", ignoreCase = true)) {
                    registry.find("wren")?.takeIf { !it.enrolled }?.ownerId
                        ?: registry.nextOwnerToEnroll()?.ownerId
                        ?: "wren"
                } else {
                    // Uses the registry's next unenrolled owner, and "alder" when it returns none.
                    registry.nextOwnerToEnroll()?.ownerId ?: "alder"
                }
            }
            _state.value = BiosigGateState.ENROLL
        }
    }

    /**
     * Jumps straight to AUTHENTICATED without touching session or owner fields.
     */
    fun enterMainApp() {
        _state.value = BiosigGateState.AUTHENTICATED
    }

    /** Start training for another owner (e.g. the co-owner) from already-open BiosigVoice. */
    fun beginCoOwnerEnrollment(context: Context, ownerId: String = "wren") {
        val registry = OwnerRegistryStore(context)
        // An unknown owner id returns silently and leaves the state unchanged.
        val row = registry.find(ownerId) ?: return
        _pendingEnrollOwnerId = row.ownerId
        // Makes the next onDriveReady choose ENROLL even when owners are already enrolled.
        _forceEnrollAfterDrive = true
        _state.value = BiosigGateState.DRIVE_CHECK
    }

    /** Called after neural enrollment completes. */
    fun onEnrolled(context: Context, sessionId: String, ownerId: String? = null) {
        // Owner order: explicit argument, then pending target, then defaultEnrollOwnerId; the id
        // is normalized before any store is written.
        val id = OwnerRegistry.normalizeOwnerId(ownerId ?: _pendingEnrollOwnerId ?: defaultEnrollOwnerId())
        val prefs = context.getSharedPreferences(PREF_FILE, Context.MODE_PRIVATE)
        // A new device key is stored on every enrollment, and ProximityChannel gets it at the next
        // init; apply() commits asynchronously.
        prefs.edit()
            .putBoolean(KEY_ENROLLED, true)
            .putString(KEY_DEVICE_KEY, ProximityChannel.generateDeviceKey())
            .apply()
        OwnerRegistryStore(context).markEnrolled(id)
        OwnerControlStore(context).setActiveOwner(id, sessionId)
        OwnerTokenStore(context).saveProfile(id)
        _activeOwnerId = id
        _sessionId = sessionId

        // Remember the next unenrolled owner, if any.
        _pendingEnrollOwnerId = OwnerRegistryStore(context).nextOwnerToEnroll()?.ownerId
        _state.value = BiosigGateState.AUTHENTICATED
    }

    /** Called after successful auth. */
    fun onSessionOpened(context: Context, sessionId: String, ownerId: String? = null) {
        // Without an explicit owner, the owner last saved in OwnerControlStore is reused.
        val id = OwnerRegistry.normalizeOwnerId(ownerId ?: OwnerControlStore(context).loadConfig().ownerId)
        OwnerControlStore(context).setActiveOwner(id, sessionId)
        OwnerTokenStore(context).saveProfile(id)
        _activeOwnerId = id
        _sessionId = sessionId
        _state.value = BiosigGateState.AUTHENTICATED
    }

    /** Re-enter EEG auth (another owner walked up, etc.). */
    fun redirectToAuth() {
        // Leaves the session and owner fields unchanged.
        _state.value = BiosigGateState.AUTH
    }

    /** Re-run drive check — another owner may have put the cap on. */
    fun redirectToDriveCheck(forceEnroll: Boolean = false) {
        // Leaving ENROLL for a drive check keeps the next drive-ready on enrollment even when
        // forceEnroll is false.
        if (forceEnroll || _state.value == BiosigGateState.ENROLL) {
            _forceEnrollAfterDrive = true
        }
        _state.value = BiosigGateState.DRIVE_CHECK
    }

    /**
     * The pending enrollment target and force flag survive; ProximityChannel is told only after
     * the state changes.
     */
    fun onSessionEnded() {
        _sessionId = null
        _activeOwnerId = null
        _state.value = BiosigGateState.FINGERPRINT
        ProximityChannel.onSessionEnded()
    }
}
