package com.norromex.payloaddumper

import androidx.compose.ui.test.assertIsSelected
import androidx.compose.ui.test.junit4.v2.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.printToString
import androidx.test.ext.junit.runners.AndroidJUnit4
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith

@RunWith(AndroidJUnit4::class)
class MainActivityTest {
    @get:Rule
    val composeRule = createAndroidComposeRule<MainActivity>()

    /** The start: the bottom bar with the Remote tab open. Prints the first screen's text tree. */
    @Test
    fun startsOnTheRemoteTab() {
        println(composeRule.onRoot().printToString(Int.MAX_VALUE).lines()
            .filter { "Text =" in it || "ContentDescription =" in it }.joinToString("\n"))
        composeRule.onNodeWithText("Remote").assertIsSelected()
        composeRule.onNodeWithText("Settings").assertExists()
        composeRule.onNodeWithText("Load partitions").assertExists()
    }
}
