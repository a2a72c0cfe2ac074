/*
 * Provides one composable lambda, a RowScope extension that fills a button's content slot with the
 * localized grant-permission label.
 */
package com.norromex.payloaddumper.ui.screens.components

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource

import com.norromex.payloaddumper.R

// Button content used by the permission card.
object ComposableSingletonsPermissionCardKt {
    internal val grantPermissionButtonContent: @Composable RowScope.() -> Unit = {
        Text(stringResource(R.string.grant_permission))
    }
}
