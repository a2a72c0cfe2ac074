/*
 * Shows an in-app web browser: an address bar with navigation buttons above an Android WebView, a
 * saved browsing history, and a dialog that hands some downloads to a callback. The screen's state
 * lives in remembered MutableState holders. The WebViewClient callbacks, the download listener and
 * the buttons write to them, and the Compose UI reads them. The WebView the factory builds is
 * published through a one-slot list, so every button reaches it with a null-safe call. History is
 * read once from SharedPreferences, updated by addToHistory after each finished page, written back
 * by saveBrowserHistory and removed by clearHistory.
 */
package com.norromex.payloaddumper.ui.screens

import android.content.Context
import android.content.SharedPreferences
import android.graphics.Bitmap
import android.webkit.CookieManager
import android.webkit.WebView
import android.webkit.WebViewClient
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.automirrored.filled.ArrowForward
import androidx.compose.material.icons.automirrored.filled.Send
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.Download
import androidx.compose.material.icons.filled.History
import androidx.compose.material.icons.filled.Home
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material.icons.filled.Search
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Badge
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusManager
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalFocusManager
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.TextRange
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.TextFieldValue
import androidx.compose.ui.unit.dp
import androidx.compose.ui.viewinterop.AndroidView
import com.norromex.payloaddumper.BuildConfig
import com.norromex.payloaddumper.R
import java.net.URLEncoder
import kotlinx.coroutines.launch

/**
 * Each icon and text slot is a top-level value, so every call site receives the same lambda
 * instance instead of building a new one on each recomposition.
 */
private val backIcon: @Composable () -> Unit = {
    Icon(
        imageVector = Icons.AutoMirrored.Filled.ArrowBack,
        contentDescription = stringResource(R.string.back)
    )
}

private val forwardIcon: @Composable () -> Unit = {
    Icon(
        imageVector = Icons.AutoMirrored.Filled.ArrowForward,
        contentDescription = stringResource(R.string.forward)
    )
}

private val reloadIcon: @Composable () -> Unit = {
    Icon(
        imageVector = Icons.Default.Refresh,
        contentDescription = stringResource(R.string.reload)
    )
}

private val homeIcon: @Composable () -> Unit = {
    Icon(
        imageVector = Icons.Default.Home,
        contentDescription = stringResource(R.string.home)
    )
}

/**
 * The receiver is RowScope because Badge takes its content as a RowScope lambda; the TextButton
 * labels below use the same shape for the same reason.
 */
private val historyBadgeIcon: @Composable RowScope.() -> Unit = {
    Icon(
        imageVector = Icons.Default.History,
        contentDescription = stringResource(R.string.history),
        modifier = Modifier.size(20.dp)
    )
}


private val searchPlaceholderText: @Composable () -> Unit = {
    Text(stringResource(R.string.search_or_enter_url))
}

private val searchIcon: @Composable () -> Unit = {
    Icon(
        imageVector = Icons.Default.Search,
        contentDescription = stringResource(R.string.search),
        tint = MaterialTheme.colorScheme.onSurfaceVariant
    )
}

private val clearIcon: @Composable () -> Unit = {
    Icon(
        imageVector = Icons.Default.Close,
        contentDescription = stringResource(R.string.clear),
        modifier = Modifier.size(18.dp),
        tint = MaterialTheme.colorScheme.onSurfaceVariant
    )
}

private val goIcon: @Composable () -> Unit = {
    Icon(
        imageVector = Icons.AutoMirrored.Filled.Send,
        contentDescription = stringResource(R.string.go)
    )
}

private val openInDumperText: @Composable RowScope.() -> Unit = {
    Text(stringResource(R.string.open_in_dumper))
}

private val cancelText: @Composable RowScope.() -> Unit = {
    Text(stringResource(R.string.cancel))
}

/**
 * The null content description marks the icon as decorative, since the dialog title beside it
 * already names the event.
 */
private val downloadIcon: @Composable () -> Unit = {
    Icon(Icons.Default.Download, null, tint = MaterialTheme.colorScheme.primary)
}

private val downloadDetectedText: @Composable () ->  Unit = {
    Text(stringResource(R.string.download_detected))
}

private val closeText: @Composable RowScope.() -> Unit = {
    Text(stringResource(R.string.close))
}

private val clearAllText: @Composable RowScope.() -> Unit = {
    Text(stringResource(R.string.clear_all), color = MaterialTheme.colorScheme.error)
}

private val historyIcon: @Composable () -> Unit = { 
    Icon(Icons.Default.History, null)
}

private val browsingHistoryText: @Composable () -> Unit = { 
    Text(stringResource(R.string.browsing_history))
}

/**
 * A null initialUrl starts the browser on the Google home page. onDownloadCaptured receives the
 * download URL and the cookie string for that URL, or null when there is none.
 */
@Composable
fun BrowserScreen(
    initialUrl: String? = null,
    onDownloadCaptured: (url: String, cookies: String?) -> Unit
) {
    val context = LocalContext.current
    // This one "settings" file holds both the user_agent key read by the WebView factory and the
    // browser_history key used by the history helpers.
    val sharedPreferences = context.getSharedPreferences("settings", Context.MODE_PRIVATE)
    val focusManager = LocalFocusManager.current
    val focusRequester = remember { FocusRequester() }
    val scope = rememberCoroutineScope()

    // currentUrlRef holds the last address committed for loading, while urlInputRef holds the
    // editable text and its selection. Both start from the same value and are kept in step by the
    // page callbacks.
    val currentUrlRef = remember { mutableStateOf(initialUrl ?: "https://www.google.com") }
    val urlInputRef   = remember { mutableStateOf(TextFieldValue(initialUrl ?: "https://www.google.com")) }
    val canGoBackRef          = remember { mutableStateOf(false) }
    val canGoForwardRef       = remember { mutableStateOf(false) }
    val isLoadingRef          = remember { mutableStateOf(false) }
    val progressRef           = remember { mutableStateOf(0) }
    val showDownloadDialogRef = remember { mutableStateOf(false) }
    val downloadUrlRef        = remember { mutableStateOf("") }
    val downloadCookiesRef    = remember { mutableStateOf<String?>(null) }
    val isUrlFocusedRef       = remember { mutableStateOf(false) }
    val showHistoryRef        = remember { mutableStateOf(false) }
    // This delegated read lets the toolbar and the progress bar recompose when the client toggles
    // loading.
    val isLoading      by isLoadingRef

    // WebView reference — single-element list so the factory can publish the instance it creates
    val webViewRef: MutableList<WebView?> = remember { mutableListOf(null) }

    // History
    val historyRef = remember { mutableStateOf(loadBrowserHistory(sharedPreferences)) }

    // Clean up
    DisposableEffect(Unit) {
        // Leaving the composition destroys the WebView and empties webViewRef.
        WebViewDisposer(webViewRef)
    }

    // This reruns whenever initialUrl changes. If the WebView does not exist yet, the loadUrl call
    // does nothing, but currentUrlRef is already set, so the factory's final load picks up the new
    // address.
    LaunchedEffect(initialUrl) {
        if (initialUrl != null) {
            currentUrlRef.value = initialUrl
            urlInputRef.value   = TextFieldValue(initialUrl)
            webViewRef[0]?.loadUrl(initialUrl)
        }
    }

    Column(
        modifier            = Modifier.fillMaxSize(),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        Card(
            modifier  = Modifier.fillMaxWidth(),
            shape     = RoundedCornerShape(0.dp),
            colors    = CardDefaults.cardColors(containerColor = MaterialTheme.colorScheme.surfaceVariant)
        ) {
            Column {
                Row(
                    modifier              = Modifier.fillMaxWidth().padding(8.dp),
                    horizontalArrangement = Arrangement.spacedBy(4.dp),
                    verticalAlignment     = Alignment.CenterVertically
                ) {
                    // canGoBackRef and canGoForwardRef change only in onPageFinished, so these
                    // buttons reflect history as of the last completed page.
                    IconButton(
                        onClick  = { webViewRef[0]?.goBack() },
                        enabled  = canGoBackRef.value,
                        content  = backIcon
                    )

                    IconButton(
                        onClick = { webViewRef[0]?.goForward() },
                        enabled = canGoForwardRef.value,
                        content = forwardIcon
                    )

                    IconButton(onClick = { webViewRef[0]?.reload() }, content = reloadIcon)

                    // Unlike the loadUrl helper, Home skips processUrl and leaves keyboard focus
                    // unchanged, setting both URL states directly.
                    IconButton(onClick = {
                        currentUrlRef.value = "https://www.google.com"
                        urlInputRef.value   = TextFieldValue(currentUrlRef.value)
                        webViewRef[0]?.loadUrl(currentUrlRef.value)
                    }, content = homeIcon)

                    // The button is disabled while history is empty. The badge then takes
                    // surfaceVariant, the same colour as the card behind it, so it does not stand
                    // out.
                    IconButton(
                        onClick = { showHistoryRef.value = true },
                        enabled = historyRef.value.isNotEmpty()
                    ) {
                        val badgeColor = if (historyRef.value.isNotEmpty()) {
                            MaterialTheme.colorScheme.primary
                        } else {
                            MaterialTheme.colorScheme.surfaceVariant
                        }
                        Badge(containerColor = badgeColor, content = historyBadgeIcon)
                    }

                    Spacer(Modifier.weight(1f))

                    if (isLoading) {
                        CircularProgressIndicator(
                            modifier  = Modifier.size(24.dp),
                            strokeWidth = 2.dp
                        )
                    }
                }

                // ── URL / Search bar ───────────────────────────────────────────
                Box(
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(horizontal = 12.dp, vertical = 8.dp)
                ) {
                    // Both the Go button and the keyboard's Go action pass the raw field text to
                    // loadUrl, which decides between an address and a search.
                    OutlinedTextField(
                        value          = urlInputRef.value,
                        onValueChange  = { urlInputRef.value = it },
                        modifier       = Modifier
                            .fillMaxWidth()
                            .focusRequester(focusRequester)
                            .onFocusChanged { focusState ->
                                // Select the whole address once when the field gains focus
                                if (focusState.isFocused && !isUrlFocusedRef.value) {
                                    // isUrlFocusedRef makes the select-all run only on the change
                                    // into focus. Without it, any later focus callback while the
                                    // field stays focused would select everything again and undo
                                    // the user's cursor placement.
                                    isUrlFocusedRef.value = true
                                    urlInputRef.value = urlInputRef.value.copy(
                                        selection = TextRange(0, urlInputRef.value.text.length)
                                    )
                                } else if (!focusState.isFocused) {
                                    // Resetting on focus loss lets the next focus select the whole
                                    // address again; loadUrl's clearFocus reaches this branch too.
                                    isUrlFocusedRef.value = false
                                }
                            },
                        placeholder    = searchPlaceholderText,
                        leadingIcon    = searchIcon,
                        trailingIcon   = {
                            Row {
                                // The clear button appears only when there is text. It empties the
                                // field but leaves currentUrlRef and the loaded page as they are.
                                if (urlInputRef.value.text.isNotEmpty()) {
                                    IconButton(onClick = { urlInputRef.value = TextFieldValue("") }, content = clearIcon)
                                }
                                IconButton(onClick = {
                                    loadUrl(webViewRef, focusManager, currentUrlRef, urlInputRef.value.text)
                                }, content = goIcon)
                            }
                        },
                        shape          = RoundedCornerShape(24.dp),
                        keyboardOptions = KeyboardOptions(imeAction = ImeAction.Go),
                        keyboardActions = KeyboardActions(onGo = {
                            loadUrl(webViewRef, focusManager, currentUrlRef, urlInputRef.value.text)
                        }),
                        singleLine    = true,
                        colors        = OutlinedTextFieldDefaults.colors(
                            focusedContainerColor   = MaterialTheme.colorScheme.surface,
                            unfocusedContainerColor = MaterialTheme.colorScheme.surface,
                            focusedBorderColor      = MaterialTheme.colorScheme.primary,
                            unfocusedBorderColor    = MaterialTheme.colorScheme.outline.copy(alpha = 0.5f)
                        )
                    )
                }

                // The bar is shown only for a value strictly between 0 and 100, so a page that has
                // just started (0) or has finished (100) shows only the spinner. For example,
                // progress 45 draws as 0.45f.
                if (isLoading && progressRef.value > 0 && progressRef.value < 100) {
                    LinearProgressIndicator(
                        progress  = { progressRef.value / 100f },
                        modifier  = Modifier.fillMaxWidth(),
                        color     = MaterialTheme.colorScheme.primary
                    )
                }
            }
        }
        // ── WebView viewport ───────────────────────────────────────────────────
        AndroidView(
            factory = { ctx ->
                WebView(ctx).apply {
                    // The instance is published first, so the toolbar buttons and the
                    // LaunchedEffect above can reach it as soon as the factory has run.
                    webViewRef[0] = this
                    // The elvis covers a stored null, and the getString default covers a missing
                    // key, so both fall back to BuildConfig.USER_AGENT.
                    val ua = sharedPreferences.getString("user_agent", BuildConfig.USER_AGENT)
                        ?: BuildConfig.USER_AGENT
                    settings.javaScriptEnabled    = true
                    settings.domStorageEnabled    = true
                    settings.setSupportZoom(true)
                    // Pinch zoom works, but with displayZoomControls off the on-screen zoom
                    // buttons stay hidden.
                    settings.builtInZoomControls  = true
                    settings.displayZoomControls  = false
                    // Together with useWideViewPort, this lays a page out at its own viewport
                    // width and zooms out to fit the screen.
                    settings.loadWithOverviewMode = true
                    settings.useWideViewPort      = true
                    settings.userAgentString      = ua

                    webViewClient = object : WebViewClient() {
                        override fun onPageStarted(
                            view: WebView?,
                            url: String?,
                            favicon: Bitmap?
                        ) {
                            // Progress drops to 0 here, which hides the linear bar until a value
                            // above 0 comes in.
                            isLoadingRef.value = true
                            progressRef.value  = 0
                            // Mirroring each started URL into both states makes redirects and
                            // followed links appear in the address bar. This also replaces
                            // whatever the user had typed and its selection.
                            url?.let {
                                currentUrlRef.value = it
                                urlInputRef.value   = TextFieldValue(it)
                            }
                        }

                        override fun onPageFinished(view: WebView?, url: String?) {
                            isLoadingRef.value    = false
                            // Comparing with true turns a null view into false, so the buttons are
                            // disabled instead of failing.
                            canGoBackRef.value    = view?.canGoBack() == true
                            canGoForwardRef.value = view?.canGoForward() == true
                            url?.let {
                                currentUrlRef.value = it
                                urlInputRef.value   = TextFieldValue(it)
                                // A page without a title passes an empty string, which
                                // addToHistory rejects, so such pages are never recorded.
                                val title = view?.title ?: ""
                                // The update goes through the screen's remembered coroutine scope,
                                // so it does not run once the screen has left the composition and
                                // that scope is cancelled.
                                scope.launch {
                                    addToHistory(historyRef, sharedPreferences, it, title)
                                }
                            }
                        }
                    }

                    // progressRef, the value the linear bar reads, is handed to this client.
                    webChromeClient = BrowserWebChromeClient(progressRef)

                    // ── Download interceptor ────────────────────────────────────
                    setDownloadListener { url, userAgent, contentDisposition, mimeType, contentLength ->
                        val isPayloadFile = url.endsWith(".zip", ignoreCase = true) ||
                                url.endsWith(".bin", ignoreCase = true) ||
                                mimeType.contains("zip", ignoreCase = true) ||
                                mimeType.contains("application/octet-stream", ignoreCase = true)

                        // Only these cases are caught. A URL ending in .zip or .bin in any case
                        // (for example "…/ota.ZIP") matches, as does any MIME type containing
                        // "zip" or "application/octet-stream" whatever the extension. Other
                        // downloads trigger nothing.
                        if (isPayloadFile) {
                            downloadUrlRef.value = url
                            // Cookies are taken for the download URL, as they go with a request
                            // to its host. getCookie returns null when there are none, and the
                            // dialog then omits the cookie notice.
                            downloadCookiesRef.value = CookieManager.getInstance().getCookie(
                                url
                            )
                            // A later matching download before the dialog closes overwrites the
                            // URL and cookies, so the dialog always shows the most recent one.
                            showDownloadDialogRef.value = true
                        }
                    }

                    loadUrl(webViewRef, focusManager, currentUrlRef, currentUrlRef.value)
                }
            },
            modifier = Modifier.fillMaxSize()
        )
    }

    // ── Download confirmation dialog ──────────────────────────────────────────
    if (showDownloadDialogRef.value) {
        // Confirming passes the captured URL and cookies to the caller, then closes the dialog.
        // Cancel and outside dismissal only close it, and the captured values stay in state until
        // the next download replaces them.
        AlertDialog(
            onDismissRequest = { showDownloadDialogRef.value = false },
            confirmButton    = {
                TextButton(
                    onClick = {
                        onDownloadCaptured(
                            downloadUrlRef.value,
                            downloadCookiesRef.value
                        )
                        showDownloadDialogRef.value = false
                    },
                    content = openInDumperText
                )
            },
            dismissButton = {
                TextButton(onClick = { showDownloadDialogRef.value = false }, content = cancelText)
            },
            icon = downloadIcon,
            title = downloadDetectedText,
            text = {
                Column {
                    Text(stringResource(R.string.payload_file_detected))
                    Spacer(Modifier.height(8.dp))
                    Text(
                        downloadUrlRef.value,
                        style = MaterialTheme.typography.bodySmall,
                        color = MaterialTheme.colorScheme.primary
                    )
                    // The cookie notice appears only when the cookie lookup returned something.
                    if (downloadCookiesRef.value != null) {
                        Spacer(Modifier.height(8.dp))
                        Text(
                            stringResource(R.string.auth_cookies_transferred),
                            style = MaterialTheme.typography.bodySmall
                        )
                    }
                }
            }
        )
    }

    // ── History dialog ────────────────────────────────────────────────────────
    if (showHistoryRef.value) {
        // This dialog can open only from the history button, which is enabled only when the list
        // is not empty. The empty-list text below is shown after entries vanish while the dialog
        // is open.
        AlertDialog(
            onDismissRequest = { showHistoryRef.value = false },
            confirmButton    = { TextButton(onClick = { showHistoryRef.value = false }, content = closeText) },
            dismissButton    = {
                if (historyRef.value.isNotEmpty()) {
                    // Clear all wipes both the in-memory list and the stored key, then closes the
                    // dialog.
                    TextButton(onClick = {
                        clearHistory(sharedPreferences, historyRef)
                        showHistoryRef.value = false
                    }, content = clearAllText)
                }
            },
            icon             = historyIcon,
            title            = browsingHistoryText,
            text = {
                Column(modifier = Modifier.fillMaxWidth()) {
                    if (historyRef.value.isEmpty()) {
                        Text(
                            stringResource(R.string.no_browsing_history),
                            style = MaterialTheme.typography.bodyMedium,
                            color = MaterialTheme.colorScheme.onSurfaceVariant
                        )
                    } else {
                        // The list gets a fixed 400 dp height, so it scrolls inside the dialog
                        // instead of growing to fit every entry.
                        LazyColumn(
                            modifier            = Modifier.fillMaxWidth().height(400.dp),
                            verticalArrangement = Arrangement.spacedBy(4.dp)
                        ) {
                            // history is read once per list build, so the count, the keys and the
                            // item content all come from the same snapshot.
                            val history = historyRef.value
                            val itemContent = BrowserItemContent(
                                history, webViewRef, currentUrlRef, urlInputRef, showHistoryRef
                            )
                            // The cast to (Int) -> Any is unchecked, hence the suppression. Keying
                            // by url relies on addToHistory dropping earlier entries with the same
                            // url, because LazyColumn keys must be unique.
                            @Suppress("UNCHECKED_CAST")
                            items(
                                count       = history.size,
                                key         = ItemKeyLambda({ (it as HistoryItem).url }, history) as (Int) -> Any,
                                contentType = ItemContentTypeLambda(NullContentType, history)
                            ) { index -> itemContent(this, index) }
                        }
                    }
                }
            }
        )
    }
}

// ── Helper functions ──────────────────────────────────────────────────────────

internal fun addToHistory(
    historyRef         : MutableState<List<HistoryItem>>,
    sharedPreferences  : SharedPreferences,
    url                : String,
    title              : String
) {
    // Google search result pages and pages with blank titles are never recorded, so typed searches
    // do not fill the history.
    if (url.startsWith("https://www.google.com/search") || title.isBlank()) return

    // The timestamp is wall-clock milliseconds at the moment the page finished.
    val newItem = HistoryItem(url, title, System.currentTimeMillis())

    // The new entry goes to the front after any older copy of the same url is removed, and the
    // list is capped at 50. For example, with [A, B, C], revisiting B gives [B, A, C]; with 50
    // entries and a new url, the last one drops off.
    val updated = (listOf(newItem) + historyRef.value.filter { it.url != url }).take(50)
    // The state is updated before saving, so the UI shows the new order even while the
    // asynchronous preference write is still pending.
    historyRef.value = updated

    saveBrowserHistory(sharedPreferences, updated)
}

private fun clearHistory(
    sharedPreferences: SharedPreferences,
    historyRef: MutableState<List<HistoryItem>>
) {
    historyRef.value = emptyList()
    // Removing the key makes loadBrowserHistory fall back to its "" default and return an empty
    // list.
    sharedPreferences.edit().remove("browser_history").apply()
}

private fun saveBrowserHistory(
    sharedPreferences: SharedPreferences,
    history: List<HistoryItem>
) {
    // Entries are stored as url::title::timestamp joined by "|||". For example, two items become
    // "u1::T1::123|||u2::T2::456". The take(50) keeps the stored size bounded for any caller.
    val historyString = history
        .take(50)
        .joinToString("|||") { "${it.url}::${it.title}::${it.timestamp}" }
    sharedPreferences.edit().putString("browser_history", historyString).apply()
}

private fun loadUrl(
    webViewRef: MutableList<WebView?>,
    focusManager: FocusManager,
    currentUrlRef: MutableState<String>,
    input: String
) {
    // This helper does not touch urlInputRef; the field's text is replaced only when onPageStarted
    // reports the URL actually loading.
    val processed = processUrl(input)
    currentUrlRef.value = processed
    webViewRef[0]?.loadUrl(processed)
    // Clearing focus takes focus away from the address field, and its onFocusChanged handler
    // resets isUrlFocusedRef.
    focusManager.clearFocus()
}

// Input with a dot and no spaces is treated as an address; anything else becomes a Google search.
private fun processUrl(input: String): String {
    val trimmed = input.trim()
    // Input without a dot, such as "localhost", is sent as a search. Input with a space, such as
    // "a.b c", is also searched, because the space rules out an address.
    return if (trimmed.contains(".") && !trimmed.contains(" ")) {
        if (!trimmed.startsWith("http://") && !trimmed.startsWith("https://"))
            "https://$trimmed"
        else trimmed
    } else {
        "https://www.google.com/search?q=${URLEncoder.encode(trimmed, "UTF-8")}"
    }
}

private fun loadBrowserHistory(sharedPreferences: SharedPreferences): List<HistoryItem> {
    // The elvis guards against a null return, so a missing key and a stored null both count as no
    // history.
    val historyString = sharedPreferences.getString("browser_history", "") ?: ""
    if (historyString.isEmpty()) return emptyList()

    // Any exception while parsing yields an empty history instead of failing when the screen
    // opens.
    return try {
        historyString.split("|||").mapNotNull { part ->
            val parts = part.split("::")
            // An entry needs at least three fields: the URL first, the timestamp last, and any
            // "::" between them belongs to the title. Any other shape is skipped rather than
            // failing the whole list.
            if (parts.size >= 3) {
                // The middle fields are joined back with "::", so "u::a::b::42" gives url u, title
                // "a::b" and timestamp 42. A timestamp that does not parse becomes 0.
                HistoryItem(parts[0], parts.subList(1, parts.size - 1).joinToString("::"), parts.last().toLongOrNull() ?: 0L)
            } else null
        }
    } catch (e: Exception) {
        emptyList()
    }
}
