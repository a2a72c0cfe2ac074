/*
 * Keeps composable lambdas for the partitions view: action icons, the search field's placeholder
 * and icons, the extract button body and a cancel icon. As object properties, each lambda is
 * created once and shared by reference. The strings inside are still read through stringResource
 * whenever the lambda runs, so they follow the current locale.
 */
package com.norromex.payloaddumper.ui.screens.components

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.DataObject
import androidx.compose.material.icons.filled.SaveAlt
import androidx.compose.material.icons.filled.Search
import androidx.compose.material.icons.filled.SwapHoriz
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp

import com.norromex.payloaddumper.R

// Icons, search field parts and button contents used by the partitions view.
object ComposableSingletonsPartitionsViewKt {
    internal val viewRawJsonIcon: @Composable () -> Unit = {
        Icon(Icons.Default.DataObject, contentDescription = stringResource(R.string.view_raw_json))
    }

    internal val loadDifferentPayloadIcon: @Composable () -> Unit = {
        Icon(Icons.Default.SwapHoriz, contentDescription = stringResource(R.string.load_different_payload))
    }

    internal val searchPlaceholder: @Composable () -> Unit = {
        Text(stringResource(R.string.search_partitions_placeholder))
    }

    /**
     * With a null description, accessibility services skip this icon as decorative.
     */
    internal val searchLeadingIcon: @Composable () -> Unit = {
        Icon(Icons.Default.Search, contentDescription = null)
    }

    /**
     * Given a description because no text sits beside it to name the clear action.
     */
    internal val clearSearchIcon: @Composable () -> Unit = {
        Icon(Icons.Default.Close, contentDescription = stringResource(R.string.clear))
    }

    /**
     * Same icon, spacer and label as the partition card's extract content, but kept as a separate
     * instance.
     */
    internal val extractButtonContent: @Composable RowScope.() -> Unit = {
        Icon(Icons.Default.SaveAlt, contentDescription = null)
        Spacer(Modifier.width(4.dp))
        Text(stringResource(R.string.extract))
    }

    internal val cancelIcon: @Composable () -> Unit = {
        Icon(Icons.Default.Close, contentDescription = stringResource(R.string.cancel))
    }
}
