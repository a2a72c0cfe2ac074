/*
 * Dispose step that destroys the WebView held in slot 0 of the shared list, then sets that slot to
 * null so later reads find nothing.
 */
package com.norromex.payloaddumper.ui.screens

import android.webkit.WebView
import androidx.compose.runtime.DisposableEffectResult

class WebViewDisposer(private val webViewRef: MutableList<WebView?>) : DisposableEffectResult {
    override fun dispose() {
        webViewRef[0]?.destroy()
        webViewRef[0] = null
    }
}
