/*
 * Compose UI tests for the Remote tab. They run under Robolectric against the base class's local
 * server and test payload. Each test drives the screen by its visible texts and content
 * descriptions. It then checks results on the server side, such as the recorded request headers,
 * or on disk in the extracted image files. Tests that need an extraction to stay in progress set
 * the server's gate latch, act, then count it down so the blocked requests complete.
 */
package com.norromex.payloaddumper

import android.app.AppOpsManager
import android.os.Environment
import android.os.Process
import android.provider.Settings
import androidx.compose.ui.test.assertCountEquals
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import androidx.test.ext.junit.runners.AndroidJUnit4
import java.io.File
import java.util.concurrent.CountDownLatch
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf

@RunWith(AndroidJUnit4::class)
class RemoteFilesScreenTest : AppTest() {

    @Test
    fun loadsPartitionsAndExtractsOne() {
        load()
        // Boot is 5 × 1024 = 5120 bytes and system 2 × 1024 = 2048, shown as 5.0 KB and 2.0 KB.
        composeRule.onNodeWithText("5.0 KB").assertExists()
        composeRule.onNodeWithText("2.0 KB").assertExists()
        // Index 1 is the system card, as the check on system.img below shows.
        extract(1)
        waitFor("Verified")
        val image = File(Environment.getExternalStorageDirectory(), "PayloadDumper/system.img")
        composeRule.onNodeWithText("Completed: ${image.path}").assertExists()
        assertArrayEquals(payload.system, image.readBytes())
    }

    @Test
    fun notAPayloadShowsTheErrorAndTryAgainLoads() {
        // Five bytes of text carry neither the payload magic nor a zip structure, so loading ends
        // in the error awaited below.
        server.files["/notes.txt"] = "hello".toByteArray()
        composeRule.onNodeWithText("File URL").performTextReplacement(server.url("/notes.txt"))
        click("Load partitions")
        waitFor("Not a payload.bin or an OTA zip", substring = true)
        server.files["/ota.zip"] = payload.zip
        composeRule.onNodeWithText("File URL").performTextReplacement(server.url("/ota.zip"))
        // Try again uses whatever URL the field now holds, here the zip, so the partitions load
        // without pressing Load partitions again.
        click("Try again")
        waitFor("boot")
        composeRule.onNodeWithText("system").assertExists()
    }

    @Test
    fun searchRawJsonAndLoadDifferent() {
        load()
        // The upper-case query still matches "system", so filtering ignores case, and boot
        // disappears from the list.
        composeRule.onNodeWithText("Search partitions").performTextInput("SYS")
        composeRule.onAllNodesWithText("boot").assertCountEquals(0)
        composeRule.onNodeWithText("system").assertExists()
        composeRule.onNodeWithContentDescription("View raw JSON").performClick()
        // The raw JSON still lists boot while the filter hides it, so search narrows only the
        // list.
        composeRule.onNodeWithText("\"name\": \"boot\"", substring = true).assertExists()
        click("Close")
        composeRule.onNodeWithContentDescription("Load a different payload").performClick()
        composeRule.onNodeWithText("Load partitions").assertExists()
    }

    @Test
    fun extractAllThenCancelAll() {
        load()
        // The gate is set after load() so loading isn't held up; only the extraction requests wait
        // in the server.
        server.gate = CountDownLatch(1)
        composeRule.onAllNodesWithText("Extract")[0].performClick()
        // The count includes every request since the server started, load()'s among them.
        composeRule.waitUntil(20_000) { server.requests.size >= 4 }
        // Each of the two running cards shows its own Cancel text, while the cancel-all control is
        // found by content description.
        composeRule.onAllNodesWithText("Cancel").assertCountEquals(2)
        composeRule.onNodeWithContentDescription("Cancel").performClick()
        // Opening the gate lets the held requests return, so both extractions can reach their
        // Cancelled state.
        server.gate!!.countDown()
        composeRule.waitUntil(20_000) {
            composeRule.onAllNodesWithText("Cancelled").fetchSemanticsNodes().size == 2
        }
    }

    @Test
    fun savedCookieReachesTheServer() {
        click("Session cookie")
        composeRule.onNodeWithText("Cookie").performTextInput("sid=42")
        click("Save")
        load()
        // A single distinct value means every request, load()'s included, carried the saved
        // cookie.
        assertEquals(listOf("sid=42"), server.requests.map { it.getFirst("Cookie") }.distinct())
    }

    @Test
    fun permissionCardOpensAllFilesAccess() {
        val app = composeRule.activity.application
        // MODE_IGNORED on the manage_external_storage op leaves the app without all-files access,
        // which makes the permission card with Grant appear.
        shadowOf(app.getSystemService(AppOpsManager::class.java))
            .setMode("android:manage_external_storage", Process.myUid(), app.packageName, AppOpsManager.MODE_IGNORED)
        load()
        click("Grant")
        val intent = shadowOf(composeRule.activity).nextStartedActivity
        assertEquals(Settings.ACTION_MANAGE_APP_ALL_FILES_ACCESS_PERMISSION, intent.action)
        assertEquals("package:${app.packageName}", intent.dataString)
    }
}
