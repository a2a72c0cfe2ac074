/*
 * Holds one history entry: a page URL, its title and a timestamp.
 */
package com.norromex.payloaddumper.ui.screens

data class HistoryItem(
    val url: String,
    val title: String,
    val timestamp: Long
)
