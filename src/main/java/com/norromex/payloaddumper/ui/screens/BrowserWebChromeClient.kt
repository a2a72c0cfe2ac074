/*
 * Copies each WebView loading progress report, from 0 to 100, into a Compose state that
 * composables can read.
 */
package com.norromex.payloaddumper.ui.screens

import android.webkit.WebChromeClient
import android.webkit.WebView
import androidx.compose.runtime.MutableState

class BrowserWebChromeClient(private val progress: MutableState<Int>) : WebChromeClient() {
    override fun onProgressChanged(view: WebView?, newProgress: Int) {
        progress.value = newProgress
    }
}
