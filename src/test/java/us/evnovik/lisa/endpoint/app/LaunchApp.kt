/*
 * Makes no assertions: it brings up the stub and the app, then prints the stub's URL and the
 * semantics tree of the first screen.
 */
package us.evnovik.lisa.endpoint.app

import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.printToString
import androidx.test.core.app.ActivityScenario
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/**
 * README's start command, `mvn -B test -Dtest=LaunchApp`: starts stubs/brain_stub.py, launches
 * MainActivity under Robolectric pointed at it, and prints what the first screen shows. Surefire's
 * normal run leaves it out (its name does not end in Test).
 */
@RunWith(RobolectricTestRunner::class)
class LaunchApp {
    @get:Rule(order = 0) val stub = BrainStub()
    @get:Rule(order = 1) val compose = appComposeRule()

    @Test
    fun start() {
        ActivityScenario.launch(MainActivity::class.java)
        // Lets composition settle, so the print shows the finished first screen.
        compose.waitForIdle()
        println("Brain stub at ${stub.url}; first screen:\n" + compose.onRoot().printToString())
    }
}
