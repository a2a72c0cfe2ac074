package com.norromex.payloaddumper.ui.screens.components

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.unit.dp
import com.norromex.payloaddumper.R
import com.norromex.payloaddumper.state.PartitionInfo
import com.norromex.payloaddumper.state.PartitionState
import com.norromex.payloaddumper.ui.screens.components.ComposableSingletonsPartitionsViewKt as Parts

/**
 * The loaded partitions, filtered by the search text. Extract takes every shown partition that is
 * not running or queued; the cancel icon cancels every running or queued one.
 */
@Composable
fun PartitionsView(
    partitions: List<PartitionInfo>,
    states: Map<String, PartitionState>,
    rawJson: String,
    onExtract: (List<String>) -> Unit,
    onCancel: (List<String>) -> Unit,
    onLoadDifferent: () -> Unit
) {
    var query by rememberSaveable { mutableStateOf("") }
    var showJson by remember { mutableStateOf(false) }
    val shown = partitions.filter { it.name.contains(query.trim(), ignoreCase = true) }
    val busy = { name: String -> states[name]?.let { it.isExtracting || it.isQueued } == true }

    Column(modifier = Modifier.fillMaxSize().padding(horizontal = 16.dp)) {
        PermissionCard()
        Row(verticalAlignment = Alignment.CenterVertically) {
            OutlinedTextField(
                value = query,
                onValueChange = { query = it },
                modifier = Modifier.weight(1f),
                placeholder = Parts.searchPlaceholder,
                leadingIcon = Parts.searchLeadingIcon,
                trailingIcon = if (query.isEmpty()) null else {
                    { IconButton(onClick = { query = "" }, content = Parts.clearSearchIcon) }
                },
                singleLine = true
            )
            IconButton(onClick = { showJson = true }, content = Parts.viewRawJsonIcon)
            IconButton(onClick = onLoadDifferent, content = Parts.loadDifferentPayloadIcon)
        }
        Row(verticalAlignment = Alignment.CenterVertically) {
            Button(
                onClick = { onExtract(shown.map { it.name }.filterNot(busy)) },
                modifier = Modifier.weight(1f),
                content = Parts.extractButtonContent
            )
            IconButton(onClick = { onCancel(partitions.map { it.name }.filter(busy)) }, content = Parts.cancelIcon)
        }
        LazyColumn(
            verticalArrangement = Arrangement.spacedBy(8.dp),
            contentPadding = PaddingValues(vertical = 8.dp)
        ) {
            items(shown, key = { it.name }) { partition ->
                PartitionCard(
                    state = states[partition.name] ?: PartitionState(partition),
                    onExtract = { onExtract(listOf(partition.name)) },
                    onCancel = { onCancel(listOf(partition.name)) }
                )
            }
        }
    }

    if (showJson) {
        AlertDialog(
            onDismissRequest = { showJson = false },
            confirmButton = { TextButton(onClick = { showJson = false }) { Text(stringResource(R.string.close)) } },
            title = { Text(stringResource(R.string.view_raw_json)) },
            text = {
                Text(
                    rawJson,
                    modifier = Modifier.verticalScroll(rememberScrollState()),
                    style = MaterialTheme.typography.bodySmall,
                    fontFamily = FontFamily.Monospace
                )
            }
        )
    }
}
