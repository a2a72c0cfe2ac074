package com.norromex.payloaddumper

import android.webkit.CookieManager
import androidx.compose.ui.test.assertCountEquals
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextReplacement
import androidx.test.ext.junit.runners.AndroidJUnit4
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf

@RunWith(AndroidJUnit4::class)
class BrowserScreenTest : AppTest() {

    private fun button(description: String) = composeRule.onNodeWithContentDescription(description).performClick()

    @Test
    fun addressBarAndToolbarReachTheWebView() {
        val webView = openBrowser()
        val shadow = shadowOf(webView)
        assertEquals("https://www.google.com", shadow.lastLoadedUrl)
        val address = composeRule.onNode(hasSetTextAction())
        address.performTextReplacement(" example.com/a ")
        button("Go")
        assertEquals("https://example.com/a", shadow.lastLoadedUrl)
        address.performTextReplacement("payload dumper")
        button("Go")
        assertEquals("https://www.google.com/search?q=payload+dumper", shadow.lastLoadedUrl)

        shadow.pushEntryToHistory("https://example.com/a")
        shadow.pushEntryToHistory("https://example.com/b")
        shadow.webViewClient.onPageFinished(webView, "https://example.com/b")
        button("Back")
        shadow.webViewClient.onPageFinished(webView, "https://example.com/a")
        button("Forward")
        button("Reload")
        assertEquals(listOf(1, 1, 1), listOf(shadow.goBackInvocations, shadow.goForwardInvocations, shadow.reloadInvocations))
        button("Home")
        assertEquals("https://www.google.com", shadow.lastLoadedUrl)
    }

    @Test
    fun historyKeepsPagesAcrossARestartAndOpensThem() {
        val webView = openBrowser()
        for (url in listOf("https://a.example/", "https://www.google.com/search?q=x", "https://b.example/", "https://a.example/")) {
            webView.loadUrl(url)
            shadowOf(webView).webViewClient.onPageFinished(webView, url)
        }
        composeRule.waitForIdle()
        composeRule.activityRule.scenario.recreate()
        val reopened = openBrowser()
        button("History")
        val a = composeRule.onAllNodesWithText("https://a.example/").assertCountEquals(1)[0].fetchSemanticsNode()
        val b = composeRule.onAllNodesWithText("https://b.example/").assertCountEquals(1)[0].fetchSemanticsNode()
        assertTrue(a.boundsInRoot.top < b.boundsInRoot.top)
        composeRule.onAllNodesWithText("q=x", substring = true).assertCountEquals(0)
        composeRule.onAllNodesWithText("https://b.example/")[0].performClick()
        assertEquals("https://b.example/", shadowOf(reopened).lastLoadedUrl)
        button("History")
        composeRule.onNodeWithText("Clear all").performClick()
        composeRule.onNodeWithContentDescription("History").assertIsNotEnabled()
    }

    @Test
    fun capturedDownloadOpensInTheDumper() {
        server.files["/ota.zip"] = payload.zip
        val webView = openBrowser()
        CookieManager.getInstance().setCookie("https://www.google.com", "page=1")
        CookieManager.getInstance().setCookie(server.url("/"), "sid=7")
        val listener = shadowOf(webView).downloadListener
        listener.onDownloadStart("https://www.google.com/page.html", "", "", "text/html", 0)
        composeRule.onAllNodesWithText("Open in dumper").assertCountEquals(0)
        listener.onDownloadStart(server.url("/ota.zip"), "", "", "application/zip", 0)
        composeRule.onNodeWithText(server.url("/ota.zip")).assertExists()
        composeRule.onNodeWithText("Your session cookies will be passed on with it.").assertExists()
        click("Cancel")
        composeRule.onAllNodesWithText("Open in dumper").assertCountEquals(0)
        listener.onDownloadStart(server.url("/ota.zip"), "", "", "application/zip", 0)
        click("Open in dumper")
        waitFor("boot")
        assertEquals("sid=7", server.requests.last().getFirst("Cookie"))
    }
}
