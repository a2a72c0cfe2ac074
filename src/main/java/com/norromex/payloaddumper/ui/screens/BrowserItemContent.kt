/*
 * Shows one browser history entry as a clickable card in a lazy list and, when tapped, sends the
 * shared WebView to that entry. The class holds the history list and the mutable states it shares
 * with the surrounding browser screen. invoke reads the item at the given index and draws its
 * title and URL, each cut to one line. The click handler writes the URL into both the current-URL
 * and address-field states, loads it, then hides the history list.
 */
package com.norromex.payloaddumper.ui.screens

import android.webkit.WebView
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.input.TextFieldValue
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp

class BrowserItemContent(
    private val items: List<HistoryItem>,
    private val webViewRef: MutableList<WebView?>,
    private val currentUrl: MutableState<String>,
    private val urlInput: MutableState<TextFieldValue>,
    private val showHistory: MutableState<Boolean>
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        // Throws if index is outside items, so the caller must pass indices from this same list.
        val item = items[index]
        Card(
            modifier = Modifier.fillMaxWidth().clickable {
                currentUrl.value = item.url
                urlInput.value = TextFieldValue(item.url)
                // Only slot 0 of webViewRef is used; if it holds null, the states still change but
                // no page loads.
                webViewRef[0]?.loadUrl(item.url)
                showHistory.value = false
            },
            colors = CardDefaults.cardColors(
                containerColor = MaterialTheme.colorScheme.surfaceVariant
            )
        ) {
            Column(modifier = Modifier.fillMaxWidth().padding(12.dp)) {
                Text(
                    text = item.title,
                    style = MaterialTheme.typography.bodyMedium,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis
                )
                Text(
                    text = item.url,
                    style = MaterialTheme.typography.bodySmall,
                    color = MaterialTheme.colorScheme.primary,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis
                )
            }
        }
    }
}
