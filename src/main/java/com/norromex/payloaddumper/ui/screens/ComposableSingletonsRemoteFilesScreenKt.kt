/*
 * Holds ready-made composable lambdas for a remote-files screen: icons, text-field labels and
 * placeholders, button contents, a session-cookie title and cookie instructions. Because each is a
 * property of a singleton object, each lambda is created once and the same instance is reused
 * wherever it is passed. Every text is read with stringResource inside the lambda, so it is
 * resolved when composed and follows the current locale and configuration.
 */
package com.norromex.payloaddumper.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.Language
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.norromex.payloaddumper.R

object ComposableSingletonsRemoteFilesScreenKt {
    /**
     * The content description gives screen readers a label for this icon; primary tint marks it as
     * an action.
     */
    internal val openBrowserIcon: @Composable () -> Unit = {
        Icon(
            imageVector = Icons.Default.Language,
            contentDescription = stringResource(R.string.open_browser),
            tint = MaterialTheme.colorScheme.primary
        )
    }

    internal val fileUrlLabel: @Composable () -> Unit = {
        Text(stringResource(R.string.file_url))
    }

    internal val fileUrlPlaceholder: @Composable () -> Unit = {
        Text(stringResource(R.string.file_url_placeholder))
    }

    /**
     * The RowScope receiver lets this lambda fill a row-scoped content slot, such as a Material3
     * Button's content, without wrapping.
     */
    internal val tryAgainButtonContent: @Composable RowScope.() -> Unit = {
        Text(stringResource(R.string.try_again))
    }

    /**
     * The auto-mirrored arrow flips in right-to-left layouts. The onPrimaryContainer tint keeps it
     * legible on a primary-container background.
     */
    internal val backToRemoteIcon: @Composable () -> Unit = {
        Icon(
            imageVector = Icons.AutoMirrored.Filled.ArrowBack,
            contentDescription = stringResource(R.string.back_to_remote),
            tint = MaterialTheme.colorScheme.onPrimaryContainer
        )
    }

    internal val saveButtonContent: @Composable RowScope.() -> Unit = {
        Text(stringResource(R.string.save))
    }

    /**
     * The error colour sets clearing apart from the neutral save and cancel buttons.
     */
    internal val clearButtonContent: @Composable RowScope.() -> Unit = {
        Text(
            text = stringResource(R.string.clear),
            color = MaterialTheme.colorScheme.error
        )
    }

    internal val cancelButtonContent: @Composable RowScope.() -> Unit = {
        Text(stringResource(R.string.cancel))
    }

    internal val sessionCookieTitle: @Composable () -> Unit = {
        Text(stringResource(R.string.session_cookie))
    }

    internal val cookieLabel: @Composable () -> Unit = {
        Text(stringResource(R.string.cookie))
    }

    internal val cookiePlaceholder: @Composable () -> Unit = {
        Text(stringResource(R.string.cookie_placeholder))
    }

    /**
     * The ColumnScope receiver fits a column-scoped slot such as a Material3 Card's content. The
     * inner Column adds its own 12dp padding and 4dp gaps between the heading and the instruction
     * text.
     */
    internal val cookieInstructionsContent: @Composable ColumnScope.() -> Unit = {
        Column(
            modifier = Modifier.padding(12.dp),
            verticalArrangement = Arrangement.spacedBy(4.dp)
        ) {
            Text(
                text = stringResource(R.string.how_to_get_cookies),
                style = MaterialTheme.typography.bodySmall,
                fontWeight = FontWeight.SemiBold
            )
            Text(
                text = stringResource(R.string.cookie_instructions),
                style = MaterialTheme.typography.bodySmall,
                color = MaterialTheme.colorScheme.onSecondaryContainer
            )
        }
    }
}
