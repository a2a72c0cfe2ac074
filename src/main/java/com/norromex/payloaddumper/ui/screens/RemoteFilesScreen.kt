/*
 * Draws the remote tab in one of three modes read from RemoteFilesState: an in-app browser for
 * finding a payload link, the partition list once a listing exists, or the URL form. The browser
 * hands back a URL and cookies that go straight into the state and start a load. The form's Load
 * button and the error card's retry both call load. The cookie dialog edits a local copy that only
 * Save or Clear writes back. Fixed labels and icons come from Parts.
 */
package com.norromex.payloaddumper.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Cookie
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import com.norromex.payloaddumper.R
import com.norromex.payloaddumper.state.RemoteFilesState
import com.norromex.payloaddumper.ui.screens.ComposableSingletonsRemoteFilesScreenKt as Parts
import com.norromex.payloaddumper.ui.screens.components.PartitionsView

@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun RemoteFilesScreen(state: RemoteFilesState) {
    // The early returns make the modes exclusive, and the browser wins even while a listing is
    // loaded.
    if (state.showBrowser) {
        val title = stringResource(R.string.find_download_payload)
        Column(Modifier.fillMaxSize()) {
            TopAppBar(
                title = { Text(title) },
                navigationIcon = {
                    IconButton(onClick = { state.showBrowser = false }, content = Parts.backToRemoteIcon)
                },
                colors = TopAppBarDefaults.topAppBarColors(
                    containerColor = MaterialTheme.colorScheme.primaryContainer,
                    titleContentColor = MaterialTheme.colorScheme.onPrimaryContainer
                )
            )
            val url = state.url.trim()
            // Only an http or https address is passed on as the start page; anything else gives
            // null.
            BrowserScreen(
                initialUrl = url.takeIf { it.startsWith("http://") || it.startsWith("https://") }
            ) { capturedUrl, cookies ->
                state.url = capturedUrl
                // Null cookies become an empty string, which load treats as no cookie. The load
                // then starts at once with what the browser captured.
                state.cookie = cookies.orEmpty()
                state.showBrowser = false
                state.load()
            }
        }
        return
    }

    val listing = state.listing
    // A non-null listing shows the partitions. onLoadDifferent only clears listing, so the
    // partitions and their states stay until the next successful load.
    if (listing != null) {
        PartitionsView(
            partitions = state.partitions,
            states = state.states,
            rawJson = listing,
            onExtract = state::extract,
            onCancel = state::cancel,
            onLoadDifferent = { state.listing = null }
        )
        return
    }

    // Uses plain remember, so the dialog closes whenever this part of the screen leaves
    // composition, such as on a tab switch or when the browser opens.
    var showCookieDialog by remember { mutableStateOf(false) }
    val loadingText = state.loadingText
    // loadingText is a string resource id, so the button's label follows the load's stage and
    // falls back to the plain load label.
    val loadText = stringResource(loadingText ?: R.string.load_partitions)
    val cookieText = stringResource(if (state.cookie.isBlank()) R.string.session_cookie else R.string.cookie_configured)
    Column(
        modifier = Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp)
    ) {
        // Edits state.url directly, so the text survives leaving the form for as long as the
        // activity lives.
        OutlinedTextField(
            value = state.url,
            onValueChange = { state.url = it },
            modifier = Modifier.fillMaxWidth(),
            label = Parts.fileUrlLabel,
            placeholder = Parts.fileUrlPlaceholder,
            trailingIcon = {
                IconButton(onClick = { state.showBrowser = true }, content = Parts.openBrowserIcon)
            },
            singleLine = true
        )
        OutlinedButton(onClick = { showCookieDialog = true }, modifier = Modifier.fillMaxWidth()) {
            Icon(Icons.Default.Cookie, contentDescription = null)
            Spacer(Modifier.width(8.dp))
            Text(cookieText)
        }
        // Disabled while a load runs and while the URL is blank, so this button cannot start a
        // second load.
        Button(
            onClick = state::load,
            enabled = loadingText == null && state.url.isNotBlank(),
            modifier = Modifier.fillMaxWidth()
        ) {
            if (loadingText != null) {
                CircularProgressIndicator(Modifier.size(18.dp), strokeWidth = 2.dp)
                Spacer(Modifier.width(8.dp))
            }
            Text(loadText)
        }
        state.error?.let { error ->
            Card(
                modifier = Modifier.fillMaxWidth(),
                colors = CardDefaults.cardColors(containerColor = MaterialTheme.colorScheme.errorContainer)
            ) {
                Column(Modifier.padding(12.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
                    Text(error, color = MaterialTheme.colorScheme.onErrorContainer)
                    // load clears error first, so the card vanishes as soon as a retry starts.
                    Button(onClick = state::load, content = Parts.tryAgainButtonContent)
                }
            }
        }
    }

    if (showCookieDialog) {
        // Seeded from state.cookie each time the dialog opens, because the remembered value goes
        // away when the dialog closes. Typing changes only this copy.
        var cookieInput by remember { mutableStateOf(state.cookie) }
        // Save stores the input trimmed. Dismissing by tapping outside keeps the stored cookie, as
        // Cancel does.
        AlertDialog(
            onDismissRequest = { showCookieDialog = false },
            title = Parts.sessionCookieTitle,
            text = {
                Column(verticalArrangement = Arrangement.spacedBy(12.dp)) {
                    OutlinedTextField(
                        value = cookieInput,
                        onValueChange = { cookieInput = it },
                        modifier = Modifier.fillMaxWidth(),
                        label = Parts.cookieLabel,
                        placeholder = Parts.cookiePlaceholder
                    )
                    Card(
                        colors = CardDefaults.cardColors(containerColor = MaterialTheme.colorScheme.secondaryContainer),
                        content = Parts.cookieInstructionsContent
                    )
                }
            },
            confirmButton = {
                TextButton(onClick = {
                    state.cookie = cookieInput.trim()
                    showCookieDialog = false
                }, content = Parts.saveButtonContent)
            },
            dismissButton = {
                Row {
                    // Clear empties the stored cookie at once, with no need to Save.
                    TextButton(onClick = {
                        state.cookie = ""
                        showCookieDialog = false
                    }, content = Parts.clearButtonContent)
                    // Cancel drops whatever was typed and keeps the stored cookie.
                    TextButton(onClick = { showCookieDialog = false }, content = Parts.cancelButtonContent)
                }
            }
        )
    }
}
