/*
 * Keeps the browser screen's Compose state in step with WebView page loads and records finished
 * pages in history. onPageStarted marks loading, resets progress to 0 and copies the new URL into
 * both URL states. onPageFinished clears loading, sets progress to 100 and reads back and forward
 * availability from the view. When both title and URL are known, it launches addToHistory on the
 * given scope with the history state and preferences.
 */
package com.norromex.payloaddumper.ui.screens

import android.content.SharedPreferences
import android.graphics.Bitmap
import android.webkit.WebView
import android.webkit.WebViewClient
import androidx.compose.runtime.MutableState
import androidx.compose.ui.text.input.TextFieldValue
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

class BrowserWebViewClient(
    private val isLoading: MutableState<Boolean>,
    private val progress: MutableState<Int>,
    private val currentUrl: MutableState<String>,
    private val urlInput: MutableState<TextFieldValue>,
    private val canGoBack: MutableState<Boolean>,
    private val canGoForward: MutableState<Boolean>,
    private val scope: CoroutineScope,
    private val browserHistory: MutableState<List<HistoryItem>>,
    private val prefs: SharedPreferences
) : WebViewClient() {

    override fun onPageStarted(view: WebView?, url: String?, favicon: Bitmap?) {
        isLoading.value = true
        progress.value = 0
        url?.let {
            currentUrl.value = it
            urlInput.value = TextFieldValue(it)
        }
    }

    override fun onPageFinished(view: WebView?, url: String?) {
        isLoading.value = false
        progress.value = 100
        canGoBack.value = view?.canGoBack() ?: false
        canGoForward.value = view?.canGoForward() ?: false

        // Pages that finish without a title or URL are not added to history.
        view?.title?.let { title ->
            url?.let { scope.launch { addToHistory(browserHistory, prefs, it, title) } }
        }
    }

}
