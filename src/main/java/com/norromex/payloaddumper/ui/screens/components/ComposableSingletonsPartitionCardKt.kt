/*
 * Holds two composable lambdas for button bodies: a text-only cancel label and an extract label
 * with an icon. Each one extends RowScope, so it fits a content slot that lays its children out in
 * a row.
 */
package com.norromex.payloaddumper.ui.screens.components

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.SaveAlt
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp

import com.norromex.payloaddumper.R

// Button contents used by the partition card.
object ComposableSingletonsPartitionCardKt {
    internal val cancelButtonContent: @Composable RowScope.() -> Unit = {
        Text(stringResource(R.string.cancel))
    }

    /**
     * The icon has a null description because the Text beside it already names the action, and the
     * 4.dp spacer keeps the two apart.
     */
    internal val extractButtonContent: @Composable RowScope.() -> Unit = {
        Icon(Icons.Default.SaveAlt, contentDescription = null)
        Spacer(Modifier.width(4.dp))
        Text(stringResource(R.string.extract))
    }
}
