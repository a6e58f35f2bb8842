/*
 * Exercises the dashboard chat and the IDE against the stub's workspace directory, checking
 * results both on screen and in the files on disk. The last test calls parsePathFences directly on
 * a made-up reply.
 */
package us.evnovik.lisa.endpoint.app

import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Jobs 4 and 5: the dashboard's chat with LISA, and the RNK IDE on the stub's workspace. */
@RunWith(RobolectricTestRunner::class)
class WorkspaceTest {
    @get:Rule(order = 0) val stub = BrainStub()
    @get:Rule(order = 1) val compose = appComposeRule()

    @Test
    fun dashboardChatsWithLisaAndRefusesBlankMessage() {
        stub.openDashboard(compose)
        compose.onNodeWithText("SEND").performClick()
        compose.onNodeWithText("Type a message first").assertExists()
        compose.onNodeWithText("Message LISA").performTextInput("hello")
        compose.onNodeWithText("SEND").performClick()
        compose.waitForText("LISA: hello")
    }

    @Test
    fun ideBrowsesEditsSearchesAndAppliesLisasFix() {
        stub.openDashboard(compose)
        compose.onNodeWithText("IDE").performClick()
        compose.waitForText("Root: ${stub.workspace.name}")
        // The > and v prefixes mark a collapsed and an expanded folder, so tapping v src again
        // must hide its child.
        compose.onNodeWithText("> src").performClick()
        compose.waitForText("Main.kt")
        compose.onNodeWithText("v src").performClick()
        compose.onNodeWithText("  Main.kt").assertDoesNotExist()

        compose.onNodeWithText("  notes.txt").performClick()
        compose.waitForText("Opened notes.txt")
        // The editor field is found by a substring of the file's current text.
        compose.onNodeWithText("hello lisa", substring = true).performTextReplacement("saved text")
        compose.onNodeWithText("SAVE").performClick()
        compose.waitForText("Saved notes.txt")
        // Reads the file straight from disk to prove that SAVE wrote it.
        assertEquals("saved text", File(stub.workspace, "notes.txt").readText())

        compose.onNodeWithText("Search").performTextInput("main()")
        compose.onNodeWithText("FIND").performClick()
        // A hit is listed by its path relative to the workspace root.
        compose.waitForText("src/Main.kt")

        // LISA's stand-in echoes the path-tagged fence back, and APPLY FIX writes it.
        compose.onNodeWithText("saved text").performTextReplacement("fixed text")
        compose.onNodeWithText("SEND TO LISA").performClick()
        // waitUntil runs this block repeatedly for up to 10 seconds, tapping APPLY FIX on each
        // pass until the status line appears.
        compose.waitUntil(10_000) {
            compose.onNodeWithText("APPLY FIX").performClick() // no fences until LISA's reply is in
            compose.onAllNodesWithText("Applied 1 file(s): notes.txt").fetchSemanticsNodes().isNotEmpty()
        }
        assertEquals("fixed text", File(stub.workspace, "notes.txt").readText())

        compose.onNodeWithText("CLOSE").performClick()
        // After CLOSE, the chat shows LISA's reply, which starts with the file fence.
        compose.waitForText("LISA: ```file:notes.txt")
    }

    @Test
    fun parsePathFencesReadsInfoTokensAndPathCommentsAndDropsUntaggedBlocks() {
        // Seven blocks go in: file: in the info string, path= with ./, a // path: first line, then
        // untagged Kotlin, a Python comment, a shebang and an #include.
        val reply = "```kt file:src/Foo.kt\nfun Foo() {}\n```\n```ts path=./src/foo.ts\nx\n```\n" +
            "```kotlin\n// path: foo/Bar.kt\nfun Bar() {}\n```\n```kotlin\nfun noPath() {}\n```\n" +
            "```python\n# add totals\nx = 1\n```\n```sh\n#!/bin/sh\necho\n```\n```c\n#include <stdio.h>\n```"
        // Only the three tagged blocks come out, with ./ stripped and the path comment line
        // removed from the content.
        val expected = listOf("src/Foo.kt" to "fun Foo() {}", "src/foo.ts" to "x", "foo/Bar.kt" to "fun Bar() {}")
        assertEquals(expected, parsePathFences(reply))
    }
}
