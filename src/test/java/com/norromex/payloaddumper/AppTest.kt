package com.norromex.payloaddumper

import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import androidx.compose.ui.test.junit4.v2.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextReplacement
import androidx.core.view.children
import org.junit.After
import org.junit.Before
import org.junit.Rule
import org.robolectric.shadows.ShadowEnvironment

/** MainActivity with a payload server on 127.0.0.1 and shared storage that can be written. */
abstract class AppTest {
    @get:Rule
    val composeRule = createAndroidComposeRule<MainActivity>()
    val server = PayloadServer()
    val payload = TestPayload()

    @Before
    fun storage() {
        ShadowEnvironment.addExternalDir("sdcard")
    }

    @After
    fun stop() {
        server.gate?.countDown()
        server.close()
    }

    fun waitFor(text: String, substring: Boolean = false) = composeRule.waitUntil(20_000) {
        composeRule.onAllNodesWithText(text, substring).fetchSemanticsNodes().isNotEmpty()
    }

    fun click(text: String) = composeRule.onNodeWithText(text).performClick()

    fun load(path: String = "/payload.bin", bytes: ByteArray = payload.bin) {
        server.files[path] = bytes
        composeRule.onNodeWithText("File URL").performTextReplacement(server.url(path))
        click("Load partitions")
        waitFor("boot")
    }

    /** The Extract button of the partition card at index (the first one extracts all). */
    fun extract(index: Int) = composeRule.onAllNodesWithText("Extract")[index + 1].performClick()

    fun openBrowser(): WebView {
        composeRule.onNodeWithContentDescription("Open browser").performClick()
        composeRule.waitForIdle()
        fun find(view: View): WebView? = view as? WebView ?: (view as? ViewGroup)?.children?.firstNotNullOfOrNull(::find)
        return find(composeRule.activity.window.decorView)!!
    }
}
