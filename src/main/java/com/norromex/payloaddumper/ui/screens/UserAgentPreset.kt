/*
 * Holds one named user agent string with a description.
 */
package com.norromex.payloaddumper.ui.screens

data class UserAgentPreset(
    val name: String,
    val value: String,
    val description: String
)
