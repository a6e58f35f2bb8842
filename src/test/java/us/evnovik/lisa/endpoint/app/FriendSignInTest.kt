/*
 * Drives MainActivity through the friend login form and the fingerprint gate, with the Brain stub
 * serving the backend. The stub rule wraps the compose rule. Every check reads on-screen text,
 * except the saved token, which is read back through OwnerTokenStore.
 */
package us.evnovik.lisa.endpoint.app

import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import org.junit.Assert.assertNotNull
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowBiometricPrompt
import org.robolectric.shadows.ShadowLooper
import us.evnovik.lisa.endpoint.app.brain.OwnerTokenStore

/** Jobs 2 and 3: friend login against the Brain stub, and the fingerprint gate. */
@RunWith(RobolectricTestRunner::class)
class FriendSignInTest {
    @get:Rule(order = 0) val stub = BrainStub()
    @get:Rule(order = 1) val compose = appComposeRule()
    /**
     * Built on the application context, so it sees the token that the login writes.
     */
    private val tokenStore = OwnerTokenStore(ApplicationProvider.getApplicationContext())

    @Test
    fun friendLoginRefusesEmptyFieldAndWrongPasswordThenSavesToken() {
        ActivityScenario.launch(MainActivity::class.java)
        compose.onNodeWithText("Username").performTextInput("fern")
        compose.onNodeWithText("LOG IN").performClick()
        // The empty-field refusal is checked at once with assertExists, while the later answers
        // need waitForText because they come back from the stub.
        compose.onNodeWithText("Enter username and password").assertExists()

        compose.onNodeWithText("Password").performTextInput("wrong")
        compose.onNodeWithText("LOG IN").performClick()
        compose.waitForText("Wrong username or password")

        // Replacement clears the earlier wrong password; plain text input would add to it.
        compose.onNodeWithText("Password").performTextReplacement("secret")
        compose.onNodeWithText("LOG IN").performClick()
        compose.waitForText("UNLOCK")
        assertNotNull(tokenStore.token)
    }

    @Test
    fun fingerprintUnlockReachesDashboardAndFriendSkipNeedsToken() {
        // Prepares the stub first, so launch opens on the UNLOCK gate that the next line taps.
        stub.signIn()
        val scenario = ActivityScenario.launch(MainActivity::class.java)
        compose.onNodeWithText("UNLOCK").performClick()
        ShadowBiometricPrompt.authenticateCurrentSessionWithError(7, "Too many attempts")
        compose.waitForText("Too many attempts")
        compose.onNodeWithText("UNLOCK").performClick()
        ShadowBiometricPrompt.authenticateCurrentSessionSuccessfully()
        // Runs the main looper so the success callback reaches the activity before the test waits
        // for the dashboard.
        ShadowLooper.idleMainLooper()
        compose.waitForText("Signed in as Fern Friend")

        // Each recreate rebuilds the activity on the same stored token. CONTINUE AS FRIEND skips
        // login while the token is there and falls back to Friend login once the token is
        // overwritten.
        scenario.recreate()
        compose.onNodeWithText("CONTINUE AS FRIEND").performClick()
        compose.waitForText("Signed in as Fern Friend")

        scenario.recreate()
        tokenStore.saveToken("")
        compose.onNodeWithText("CONTINUE AS FRIEND").performClick()
        compose.onNodeWithText("Friend login").assertExists()
    }
}
