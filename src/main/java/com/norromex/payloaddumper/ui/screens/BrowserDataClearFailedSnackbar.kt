/*
 * Shows a short snackbar, with text from string resources, saying that clearing browser data
 * failed.
 */
package com.norromex.payloaddumper.ui.screens

import android.content.Context
import androidx.compose.material3.SnackbarDuration
import androidx.compose.material3.SnackbarHostState
import com.norromex.payloaddumper.R

// Helper function to show browser data clear failed message
suspend fun showBrowserDataClearFailedSnackbar(
    snackbarHostState: SnackbarHostState,
    context: Context
) {
    // Suspends until the snackbar is dismissed or times out.
    snackbarHostState.showSnackbar(
        message = context.getString(R.string.browser_data_clear_failed),
        duration = SnackbarDuration.Short
    )
}
