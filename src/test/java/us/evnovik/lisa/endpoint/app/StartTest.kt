/*
 * Checks what a cold start shows with and without a saved owner token, that launch starts the
 * supervisor service, and that the service posts its foreground notification. No BrainStub rule is
 * used, so nothing here depends on the backend.
 */
package us.evnovik.lisa.endpoint.app

import android.app.Application
import androidx.compose.ui.test.onNodeWithText
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import us.evnovik.lisa.endpoint.app.brain.OwnerTokenStore
import us.evnovik.lisa.endpoint.core.service.EndpointSupervisorService
import us.evnovik.lisa.endpoint.storage.OwnerRegistryStore

/** Job 1: start, and job 9: the MIAB prompt stays hidden. */
@RunWith(RobolectricTestRunner::class)
class StartTest {
    @get:Rule val compose = appComposeRule()

    @Test
    fun startShowsFriendLoginWithoutTokenAndFingerprintGateWithOne() {
        val app = ApplicationProvider.getApplicationContext<Application>()
        val scenario = ActivityScenario.launch(MainActivity::class.java)
        compose.onNodeWithText("Friend login").assertExists()
        // Reads the first service start that Robolectric recorded for the application.
        assertEquals(EndpointSupervisorService::class.java.name, shadowOf(app).nextStartedService.component?.className)
        compose.onNodeWithText("LATER").assertDoesNotExist()

        OwnerTokenStore(app).saveToken("stored-token")
        // commit writes at once, so the recreated activity reads enrolled as true.
        app.getSharedPreferences("biosig_gate", 0).edit().putBoolean("enrolled", true).commit()
        scenario.recreate()
        compose.onNodeWithText("UNLOCK").assertExists()
        // The !! makes a missing alder entry fail the test with an exception.
        assertTrue(OwnerRegistryStore(app).find("alder")!!.enrolled)
    }

    @Test
    fun supervisorServicePostsItsForegroundNotification() {
        // create then startCommand with flags 0 and start id 1 runs onStartCommand, which must
        // post the notification for the next line to pass.
        val service = Robolectric.buildService(EndpointSupervisorService::class.java).create().startCommand(0, 1).get()
        assertNotNull(shadowOf(service).lastForegroundNotification)
    }
}
