package us.evnovik.lisa.endpoint.app

import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.junit4.ComposeTestRule
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import java.io.File
import java.net.ServerSocket
import java.nio.file.Files
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking
import org.json.JSONObject
import org.junit.rules.ExternalResource
import org.robolectric.shadows.ShadowLooper
import us.evnovik.lisa.endpoint.app.brain.BrainClient
import us.evnovik.lisa.endpoint.app.brain.OwnerTokenStore
import us.evnovik.lisa.endpoint.app.brain.brainClientLogin

/**
 * Runs stubs/brain_stub.py on a free port with user fern (password secret) and a workspace of two
 * files in two levels, and points BrainConfig's URLs at it.
 */
class BrainStub(private vararg val options: String) : ExternalResource() {
    val workspace: File = Files.createTempDirectory("workspace").toFile()
    lateinit var url: String
    private lateinit var process: Process

    override fun before() {
        File(workspace, "notes.txt").writeText("hello lisa\n")
        File(workspace, "src").mkdir()
        File(workspace, "src/Main.kt").writeText("fun main() {}\n")
        val port = ServerSocket(0).use { it.localPort }
        process = ProcessBuilder(
            "python3", "stubs/brain_stub.py", "--port", "$port", "--user", "fern:secret:Fern Friend",
            "--workspace", workspace.path, *options,
        ).redirectErrorStream(true).start()
        process.inputStream.bufferedReader().readLine() // the stub's "listening" line
        url = "http://127.0.0.1:$port"
        System.setProperty("lisa.brain.url", url)
        System.setProperty("lisa.biosig.url", url)
    }

    override fun after() {
        process.destroy()
        System.clearProperty("lisa.brain.url")
        System.clearProperty("lisa.biosig.url")
    }

    /** Stores a Brain token of fern's, as a finished friend login does. */
    fun signIn() = runBlocking {
        OwnerTokenStore(ApplicationProvider.getApplicationContext()).saveToken(brainClientLogin("fern", "secret", url).token)
    }

    /** Starts the app signed in as fern and continues as friend to the dashboard. */
    fun openDashboard(compose: ComposeTestRule) {
        signIn()
        ActivityScenario.launch(MainActivity::class.java)
        compose.onNodeWithText("CONTINUE AS FRIEND").performClick()
        compose.waitForText("Signed in as Fern Friend")
    }

    /** Puts the stand-in EEG cap on (worn by [wearer], or by whoever was enrolled last) or takes it off. */
    fun cap(on: Boolean, wearer: String? = null) = runBlocking {
        BrainClient.postJsonNoAuth("$url/biosig/cap", JSONObject().put("on", on).putOpt("wearer", wearer), 5000)
    }
}

/** Waits for [text] while the main looper's clock moves on, so that the app's delays run. */
fun ComposeTestRule.waitForText(text: String) = waitUntil(10_000) {
    ShadowLooper.idleMainLooper(500, TimeUnit.MILLISECONDS)
    onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isNotEmpty()
}

/**
 * Compose rule for the app's own screens: their coroutines run on the main thread, as in the app
 * (the default test dispatcher would resume them on Dispatchers.IO's threads).
 */
@OptIn(ExperimentalTestApi::class)
fun appComposeRule() = createEmptyComposeRule(effectContext = Dispatchers.Main)
