/*
 * Compose UI tests for the Settings screen. Each test changes a setting through the UI, or through
 * the "settings" shared preferences, and then checks its effect on the Remote tab. The checks
 * include the output folder the image lands in, the User-Agent the server receives, whether
 * verification runs, how many extractions run at once, and whether browser cookies are cleared.
 * They rely on the base class's server, payload and helpers such as load(), extract() and
 * waitFor().
 */
package com.norromex.payloaddumper

import android.content.Context
import android.os.Environment
import android.webkit.CookieManager
import androidx.compose.ui.test.assertCountEquals
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextReplacement
import androidx.test.ext.junit.runners.AndroidJUnit4
import java.io.File
import java.util.concurrent.CountDownLatch
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith

@RunWith(AndroidJUnit4::class)
class SettingsScreenTest : AppTest() {

    /**
     * Scrolls first so that options below the visible part of the settings list can be clicked.
     */
    private fun scrollClick(text: String) = composeRule.onNodeWithText(text).performScrollTo().performClick()

    @Test
    fun folderPickerSortsOpensAndSelectsTheOutputFolder() {
        val root = File(Environment.getExternalStorageDirectory(), "picker")
        // The mixed-case names test ordering. The expected order A, b, B.txt, c.txt puts folders
        // before files and sorts each group without regard to case.
        listOf("b", "A").forEach { File(root, it).mkdirs() }
        listOf("c.txt", "B.txt").forEach { File(root, it).writeText("x") }
        // commit() writes synchronously, so the picker already starts at root when Settings opens.
        composeRule.activity.getSharedPreferences("settings", Context.MODE_PRIVATE).edit()
            .putString("output_dir", root.path).commit()
        click("Settings")
        click(root.path)
        // Order is checked by the on-screen vertical position of each entry, so the list must be
        // sorted by top coordinate.
        val tops = listOf("A", "b", "B.txt", "c.txt").map { composeRule.onNodeWithText(it).fetchSemanticsNode().boundsInRoot.top }
        assertEquals(tops.sorted(), tops)
        click("A")
        // A has no subfolders, so the picker shows its empty text.
        composeRule.onNodeWithText("No folders found").assertExists()
        click("Select")
        click("Remote")
        load()
        extract(1)
        waitFor("Verified")
        // The image lands in the selected subfolder rather than the default output location.
        assertArrayEquals(payload.system, File(root, "A/system.img").readBytes())
    }

    @Test
    fun presetAndCustomUserAgentsAreUsed() {
        click("Settings")
        scrollClick("Chrome (mobile)")
        click("Remote")
        // The Chrome (mobile) preset shows up in the in-app browser's user agent string.
        assertTrue(openBrowser().settings.userAgentString.endsWith("Mobile Safari/537.36"))
        composeRule.onNodeWithContentDescription("Back to Remote").performClick()
        click("Settings")
        scrollClick("Custom")
        composeRule.onNodeWithText("Custom user agent").performScrollTo().performTextInput("TestAgent/2")
        click("Remote")
        load()
        // A single distinct value means every request used the custom agent.
        assertEquals(listOf("TestAgent/2"), server.requests.map { it.getFirst("User-Agent") }.distinct())
    }

    @Test
    fun verifyOffSkipsVerification() {
        click("Settings")
        // Clicking the switch turns verification off.
        click("Verify SHA-256")
        click("Remote")
        load()
        extract(0)
        // A running card shows Cancel instead of Extract, so three Extract nodes mean the
        // extraction has ended.
        composeRule.waitUntil(20_000) { composeRule.onAllNodesWithText("Extract").fetchSemanticsNodes().size == 3 }
        composeRule.onNodeWithText("Completed:", substring = true).assertExists()
        // With verification off, the run ends at Completed and never shows Verified.
        composeRule.onAllNodesWithText("Verified").assertCountEquals(0)
    }

    @Test
    fun limitOfOneQueuesTheSecondExtraction() {
        click("Settings")
        // Enables the limit; the next field sets it to one extraction at a time.
        click("Limit concurrent extractions")
        composeRule.onNodeWithText("Extractions at once").performTextReplacement("1")
        click("Remote")
        load()
        // The gate is set after load() so loading is not blocked.
        server.gate = CountDownLatch(1)
        val before = server.requests.size
        extract(0)
        // The first extraction has reached the server and now holds the only slot while its
        // request waits.
        composeRule.waitUntil(20_000) { server.requests.size > before }
        // boot's card now shows Cancel, so system's Extract is the second one.
        extract(0)
        // With the single slot taken, the second extraction has to wait in the queue.
        waitFor("Queued...")
        // Releasing the gate lets the first extraction finish and free its slot for the second, so
        // both end up Verified.
        server.gate!!.countDown()
        composeRule.waitUntil(20_000) { composeRule.onAllNodesWithText("Verified").fetchSemanticsNodes().size == 2 }
    }

    @Test
    fun clearBrowserDataRemovesCookies() {
        CookieManager.getInstance().setCookie("https://example.com", "sid=1")
        click("Settings")
        scrollClick("Clear browser data")
        waitFor("Browser data cleared")
        // Once cleared, the cookie manager has nothing stored for the URL and returns null.
        assertNull(CookieManager.getInstance().getCookie("https://example.com"))
    }
}
