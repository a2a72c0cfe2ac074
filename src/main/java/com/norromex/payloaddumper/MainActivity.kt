/*
 * Hosts the app's two screens, the remote payload screen and the settings screen, under one
 * Material theme, with a bottom navigation bar to switch between them. The remote screen's state
 * object is made once per onCreate and handed down, so its listing and running extractions survive
 * a tab switch. The snackbar host is shared with the settings screen.
 */
package com.norromex.payloaddumper

import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.CloudDownload
import androidx.compose.material.icons.filled.Settings
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.NavigationBar
import androidx.compose.material3.NavigationBarItem
import androidx.compose.material3.Scaffold
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Text
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.lifecycle.lifecycleScope
import com.norromex.payloaddumper.state.RemoteFilesState
import com.norromex.payloaddumper.ui.screens.RemoteFilesScreen
import com.norromex.payloaddumper.ui.screens.SettingsScreen

class MainActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Built before setContent from the private "settings" preferences, which it reads for its
        // options. It is bound to lifecycleScope, so its coroutines end with this activity, and a
        // recreated activity builds a new, empty one.
        val remoteState = RemoteFilesState(getSharedPreferences("settings", MODE_PRIVATE), lifecycleScope)
        setContent {
            MaterialTheme {
                val snackbarHostState = remember { SnackbarHostState() }
                // rememberSaveable keeps the chosen tab across recreation: 0 is the remote screen
                // and 1 is settings.
                var tab by rememberSaveable { mutableIntStateOf(0) }
                Scaffold(
                    snackbarHost = { SnackbarHost(snackbarHostState) },
                    bottomBar = {
                        NavigationBar {
                            NavigationBarItem(
                                selected = tab == 0,
                                onClick = { tab = 0 },
                                icon = { Icon(Icons.Default.CloudDownload, contentDescription = null) },
                                label = { Text(stringResource(R.string.nav_remote)) }
                            )
                            NavigationBarItem(
                                selected = tab == 1,
                                onClick = { tab = 1 },
                                icon = { Icon(Icons.Default.Settings, contentDescription = null) },
                                label = { Text(stringResource(R.string.nav_settings)) }
                            )
                        }
                    }
                ) { padding ->
                    Box(modifier = Modifier.padding(padding)) {
                        // Only the selected screen is composed. Leaving the remote tab drops that
                        // screen's remembered UI state, such as an open cookie dialog, but not
                        // remoteState.
                        if (tab == 0) RemoteFilesScreen(remoteState) else SettingsScreen(snackbarHostState)
                    }
                }
            }
        }
    }
}
