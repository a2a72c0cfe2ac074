/*
 * Shows a short snackbar, with text from string resources, saying that browser data was cleared.
 */
package com.norromex.payloaddumper.ui.screens

import android.content.Context
import androidx.compose.material3.SnackbarDuration
import androidx.compose.material3.SnackbarHostState
import com.norromex.payloaddumper.R

// Helper function to show browser data cleared message
suspend fun showBrowserDataClearedSnackbar(
    snackbarHostState: SnackbarHostState,
    context: Context
) {
    // Suspends the caller until the snackbar is dismissed or times out.
    snackbarHostState.showSnackbar(
        message = context.getString(R.string.browser_data_cleared),
        duration = SnackbarDuration.Short
    )
}
