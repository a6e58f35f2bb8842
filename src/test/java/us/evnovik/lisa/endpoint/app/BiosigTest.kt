/*
 * Drives the running app through BrainStub. Each test opens the dashboard as fern, presses ENROLL
 * CO-OWNER and puts the cap on or takes it off, then checks the stored owner, session and device
 * key. Each wait goes through waitForText, which advances the main looper's clock so that the
 * app's delays run.
 */
package us.evnovik.lisa.endpoint.app

import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ApplicationProvider
import java.net.ServerSocket
import java.util.concurrent.TimeUnit
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowLooper
import us.evnovik.lisa.endpoint.storage.OwnerControlStore
import us.evnovik.lisa.endpoint.storage.OwnerRegistryStore

/** Jobs 6, 7 and 8: drive check, enrollment, EEG sign-in and the session, against the daemon stand-in. */
@RunWith(RobolectricTestRunner::class)
class BiosigTest {
    /**
     * Order 0 makes the stub the outer rule, so the server and the URL properties exist before the
     * compose rule and the activity start.
     */
    @get:Rule(order = 0) val stub = BrainStub()
    @get:Rule(order = 1) val compose = appComposeRule()
    private val app = ApplicationProvider.getApplicationContext<android.app.Application>()

    /**
     * One full pass of the flow, ending back on the dashboard with fern's name shown.
     */
    private fun enrollCoOwner() {
        compose.onNodeWithText("ENROLL CO-OWNER").performClick()
        compose.waitForText("Signed in as Fern Friend")
    }

    @Test
    fun driveCheckWaitsForCapThenEnrollsCoOwnerAndTakingCapOffEndsSession() {
        stub.openDashboard(compose)
        stub.cap(on = false)
        compose.onNodeWithText("ENROLL CO-OWNER").performClick()
        // After three seconds of simulated time with the cap off, the app is expected to be still
        // waiting, not past the drive check.
        ShadowLooper.idleMainLooper(3, TimeUnit.SECONDS)
        compose.onNodeWithText("Opening chat…").assertExists()

        stub.cap(on = true)
        compose.waitForText("Signed in as Fern Friend")
        assertTrue(OwnerRegistryStore(app).find("wren")!!.enrolled)
        val control = OwnerControlStore(app).loadConfig()
        assertEquals("wren", control.ownerId)
        assertNotNull(control.sessionId)
        // The device key is expected in the biosig_gate preferences once enrollment finishes.
        assertNotNull(app.getSharedPreferences("biosig_gate", 0).getString("device_key", null))

        // Taking the cap off is expected to end the session and bring back the fingerprint gate.
        stub.cap(on = false)
        compose.waitForText("UNLOCK")
    }

    @Test
    fun enrolledOwnerSignsInThroughAuthAndUnenrolledWearerIsEnrolledAsPrimaryOwner() {
        stub.openDashboard(compose)
        enrollCoOwner()
        val firstSession = OwnerControlStore(app).loadConfig().sessionId

        enrollCoOwner() // the daemon has wren already: AUTH opens a new session for the wearer
        val control = OwnerControlStore(app).loadConfig()
        assertEquals("wren", control.ownerId)
        assertNotEquals(firstSession, control.sessionId)

        stub.cap(on = true, wearer = "alder") // not enrolled: AUTH starts enrollment of the default owner
        enrollCoOwner()
        assertTrue(OwnerRegistryStore(app).find("alder")!!.enrolled)
        assertEquals("alder", OwnerControlStore(app).loadConfig().ownerId)
    }

    @Test
    fun driveCheckKeepsAskingWhileTheDaemonCannotBeReached() {
        stub.openDashboard(compose)
        // Binding port 0 picks a free port, and closing the socket leaves nothing listening there,
        // so requests to it fail to connect.
        System.setProperty("lisa.biosig.url", "http://127.0.0.1:${ServerSocket(0).use { it.localPort }}")
        compose.onNodeWithText("ENROLL CO-OWNER").performClick()
        ShadowLooper.idleMainLooper(3, TimeUnit.SECONDS)
        compose.onNodeWithText("Opening chat…").assertExists()

        // Pointing the property back at the stub is expected to let the next attempt succeed
        // without another click.
        System.setProperty("lisa.biosig.url", stub.url)
        compose.waitForText("Signed in as Fern Friend")
        assertTrue(OwnerRegistryStore(app).find("wren")!!.enrolled)
    }
}
