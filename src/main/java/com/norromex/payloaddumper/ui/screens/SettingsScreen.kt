package com.norromex.payloaddumper.ui.screens

import android.content.Context
import android.content.SharedPreferences
import android.os.Environment
import android.webkit.CookieManager
import android.webkit.WebStorage
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.selection.selectable
import androidx.compose.foundation.selection.toggleable
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.RadioButton
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import com.norromex.payloaddumper.BuildConfig
import com.norromex.payloaddumper.FilePicker
import com.norromex.payloaddumper.R
import java.io.File
import kotlinx.coroutines.launch

// The settings live in the "settings" preferences, which BrowserScreen and the remote extraction
// read too.
internal fun SharedPreferences.outputDir(): String = getString("output_dir", null)
    ?: File(Environment.getExternalStorageDirectory(), "PayloadDumper").absolutePath

internal fun SharedPreferences.userAgent(): String = getString("user_agent", null) ?: BuildConfig.USER_AGENT

@Composable
private fun userAgentPresets() = listOf(
    UserAgentPreset(
        stringResource(R.string.ua_default),
        BuildConfig.USER_AGENT,
        stringResource(R.string.ua_default_description)
    ),
    UserAgentPreset(
        stringResource(R.string.ua_chrome_mobile),
        "Mozilla/5.0 (Linux; Android 14; Pixel 8) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/131.0.0.0 Mobile Safari/537.36",
        stringResource(R.string.ua_chrome_mobile_description)
    ),
    UserAgentPreset(
        stringResource(R.string.ua_chrome_desktop),
        "Mozilla/5.0 (Windows NT 10.0; Win64; x64) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/131.0.0.0 Safari/537.36",
        stringResource(R.string.ua_chrome_desktop_description)
    ),
    UserAgentPreset(
        stringResource(R.string.ua_firefox_desktop),
        "Mozilla/5.0 (Windows NT 10.0; Win64; x64; rv:133.0) Gecko/20100101 Firefox/133.0",
        stringResource(R.string.ua_firefox_desktop_description)
    ),
    UserAgentPreset(
        stringResource(R.string.ua_safari_ios),
        "Mozilla/5.0 (iPhone; CPU iPhone OS 17_6 like Mac OS X) AppleWebKit/605.1.15 (KHTML, like Gecko) Version/17.6 Mobile/15E148 Safari/604.1",
        stringResource(R.string.ua_safari_ios_description)
    )
)

@Composable
fun SettingsScreen(snackbarHostState: SnackbarHostState) {
    val context = LocalContext.current
    val prefs = remember { context.getSharedPreferences("settings", Context.MODE_PRIVATE) }
    val scope = rememberCoroutineScope()
    val presets = userAgentPresets()
    var outputDir by remember { mutableStateOf(prefs.outputDir()) }
    var verify by remember { mutableStateOf(prefs.getBoolean("verify_sha256", true)) }
    var limit by remember { mutableStateOf(prefs.getBoolean("limit_concurrent", false)) }
    var limitCount by remember { mutableStateOf(prefs.getInt("concurrent_limit", 2).toString()) }
    var userAgent by remember { mutableStateOf(prefs.userAgent()) }
    var isCustom by remember { mutableStateOf(presets.none { it.value == userAgent }) }
    var customUserAgent by remember { mutableStateOf(if (isCustom) userAgent else "") }
    var showPicker by remember { mutableStateOf(false) }

    if (showPicker) {
        FilePicker(
            selectDirectory = true,
            initialPath = outputDir,
            onFileSelected = {
                outputDir = it
                prefs.edit().putString("output_dir", it).apply()
                showPicker = false
            },
            onDismiss = { showPicker = false }
        )
        return
    }

    fun setUserAgent(value: String) {
        userAgent = value
        prefs.edit().putString("user_agent", value).apply()
    }

    Column(
        modifier = Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp)
    ) {
        Column(modifier = Modifier.fillMaxWidth().clickable { showPicker = true }) {
            Text(stringResource(R.string.output_directory), style = MaterialTheme.typography.titleMedium)
            Text(outputDir, style = MaterialTheme.typography.bodySmall, color = MaterialTheme.colorScheme.primary)
        }
        SettingSwitch(R.string.verify_sha256, R.string.verify_sha256_description, verify) {
            verify = it
            prefs.edit().putBoolean("verify_sha256", it).apply()
        }
        SettingSwitch(R.string.limit_concurrent, R.string.limit_concurrent_description, limit) {
            limit = it
            prefs.edit().putBoolean("limit_concurrent", it).apply()
        }
        if (limit) {
            OutlinedTextField(
                value = limitCount,
                onValueChange = { value ->
                    limitCount = value
                    value.toIntOrNull()?.takeIf { it > 0 }?.let { prefs.edit().putInt("concurrent_limit", it).apply() }
                },
                label = { Text(stringResource(R.string.concurrent_extraction_limit)) },
                keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number),
                singleLine = true
            )
        }

        Text(stringResource(R.string.user_agent), style = MaterialTheme.typography.titleMedium)
        for (preset in presets) {
            UserAgentOption(!isCustom && userAgent == preset.value, preset.name, preset.description) {
                isCustom = false
                setUserAgent(preset.value)
            }
        }
        UserAgentOption(isCustom, stringResource(R.string.custom), null) {
            isCustom = true
            if (customUserAgent.isNotBlank()) setUserAgent(customUserAgent)
        }
        if (isCustom) {
            OutlinedTextField(
                value = customUserAgent,
                onValueChange = {
                    customUserAgent = it
                    if (it.isNotBlank()) setUserAgent(it)
                },
                modifier = Modifier.fillMaxWidth(),
                label = { Text(stringResource(R.string.custom_user_agent)) }
            )
        }

        OutlinedButton(onClick = {
            val cleared = try {
                CookieManager.getInstance().removeAllCookies(null)
                CookieManager.getInstance().flush()
                WebStorage.getInstance().deleteAllData()
                true
            } catch (e: Exception) {
                false
            }
            scope.launch {
                if (cleared) {
                    showBrowserDataClearedSnackbar(snackbarHostState, context)
                } else {
                    showBrowserDataClearFailedSnackbar(snackbarHostState, context)
                }
            }
        }) {
            Text(stringResource(R.string.clear_browser_data))
        }
    }
}

@Composable
private fun SettingSwitch(title: Int, description: Int, checked: Boolean, onCheckedChange: (Boolean) -> Unit) {
    Row(
        modifier = Modifier.fillMaxWidth().toggleable(checked, onValueChange = onCheckedChange),
        verticalAlignment = Alignment.CenterVertically
    ) {
        Column(modifier = Modifier.weight(1f)) {
            Text(stringResource(title), style = MaterialTheme.typography.titleMedium)
            Text(stringResource(description), style = MaterialTheme.typography.bodySmall)
        }
        Switch(checked = checked, onCheckedChange = null)
    }
}

@Composable
private fun UserAgentOption(selected: Boolean, name: String, description: String?, onSelect: () -> Unit) {
    Row(
        modifier = Modifier.fillMaxWidth().selectable(selected, onClick = onSelect),
        verticalAlignment = Alignment.CenterVertically
    ) {
        RadioButton(selected = selected, onClick = null)
        Column {
            Text(name)
            description?.let { Text(it, style = MaterialTheme.typography.bodySmall) }
        }
    }
}
