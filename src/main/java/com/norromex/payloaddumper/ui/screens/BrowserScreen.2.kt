package com.norromex.payloaddumper.ui.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.size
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
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp

import com.norromex.payloaddumper.R

/**
 * Each piece of UI is kept in its own top-level val, so it is created once and the same lambda
 * instance is passed on every recomposition. stringResource is called inside the lambda, so text
 * is resolved at composition time and follows locale changes.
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
 * The RowScope receiver lets this fit slots typed RowScope.() -> Unit, such as button content.
 * 20.dp is smaller than the default 24.dp icon size.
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

/**
 * 18.dp keeps the clear icon smaller than the default 24.dp.
 */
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
 * A null contentDescription means screen readers skip this icon.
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

/**
 * The error color marks this as a destructive action.
 */
private val clearAllText: @Composable RowScope.() -> Unit = {
    Text(stringResource(R.string.clear_all), color = MaterialTheme.colorScheme.error)
}

private val historyIcon: @Composable () -> Unit = { 
    Icon(Icons.Default.History, null)
}

private val browsingHistoryText: @Composable () -> Unit = { 
    Text(stringResource(R.string.browsing_history))
}
