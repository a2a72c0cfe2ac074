/*
 * Lets the user walk the device's storage volumes and return a file or folder path through
 * onFileSelected. FilePicker keeps the open folder in one remembered state that the volume chips,
 * the up button and the rows from FileListItemContent all write, and the folder is listed again
 * whenever that path changes. FileItemContent draws a single row, and FileItem calls it with an
 * explicit Composer and change mask.
 */
package com.norromex.payloaddumper

import android.content.Context
import android.os.Environment
import android.os.storage.StorageManager
import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.rememberScrollState
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.InsertDriveFile
import androidx.compose.material.icons.filled.ArrowUpward
import androidx.compose.material.icons.filled.Folder
import androidx.compose.material.icons.filled.PhoneAndroid
import androidx.compose.material.icons.filled.SdCard
import androidx.compose.material3.Button
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.Composer
import androidx.compose.runtime.internal.ComposableLambda
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import com.norromex.payloaddumper.utils.StorageLocation
import java.io.File

/**
 * Draws one row: a folder icon tinted with the primary colour for directories and a file icon for
 * anything else, then the bare file name. The full folder path is shown above the list. The click
 * handler covers the whole padded row, so a tap anywhere on it counts.
 */
private val FileItemContent: @Composable (File, () -> Unit) -> Unit = { file, onClick ->
    Row(
        modifier = Modifier.fillMaxWidth().clickable(onClick = onClick).padding(12.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        if (file.isDirectory) {
            Icon(Icons.Default.Folder, contentDescription = null, tint = MaterialTheme.colorScheme.primary)
        } else {
            Icon(Icons.AutoMirrored.Filled.InsertDriveFile, contentDescription = null)
        }
        Spacer(Modifier.width(12.dp))
        Text(file.name)
    }
}

/**
 * One row of the picker, in the compiled form of a composable (File, () -> Unit) that
 * FileListItemContent calls.
 */
fun FileItem(file: File, onClick: () -> Unit, composer: Composer, changed: Int) {
    (FileItemContent as ComposableLambda)(file, onClick, composer, changed)
}

/**
 * Browses the storage locations from currentPath: folders first, then by name. A tap on a folder
 * opens it; in folder mode Select passes the current folder to onFileSelected, otherwise a tap on
 * a file passes that file.
 */
@Composable
fun FilePicker(
    selectDirectory: Boolean,
    initialPath: String,
    onFileSelected: (String) -> Unit,
    onDismiss: () -> Unit
) {
    val context = LocalContext.current
    // Read only once while the picker stays composed, because remember has no key, so a volume
    // mounted later appears only when the picker is shown again. A volume with no directory, such
    // as one that is not mounted, is dropped by mapNotNull.
    val locations = remember {
        (context.getSystemService(Context.STORAGE_SERVICE) as StorageManager).storageVolumes.mapNotNull { volume ->
            volume.directory?.let {
                StorageLocation(volume.getDescription(context), it.absolutePath, volume.isRemovable, volume.isPrimary)
            }
        }
    }
    // The start folder falls back in order: initialPath if it is an existing directory, then the
    // primary volume's root, then the external storage path. For example, an empty initialPath
    // fails the isDirectory test and opens the primary volume.
    val currentPath = remember {
        mutableStateOf(
            initialPath.takeIf { File(it).isDirectory }
                ?: locations.firstOrNull { it.isPrimary }?.path
                ?: Environment.getExternalStorageDirectory().absolutePath
        )
    }
    // Keyed on the path, so the folder is listed again only when the path changes, not when its
    // contents change. listFiles gives null for a folder that cannot be read, and orEmpty turns
    // that into the empty-folder message below.
    val files = remember(currentPath.value) {
        File(currentPath.value).listFiles().orEmpty().sortedWith(ThenByNameComparator(DirectoriesFirstComparator()))
    }

    Column(modifier = Modifier.fillMaxSize().padding(16.dp)) {
        Row(
            modifier = Modifier.horizontalScroll(rememberScrollState()),
            horizontalArrangement = Arrangement.spacedBy(8.dp)
        ) {
            for (location in locations) {
                // Selection is a plain string prefix test, so a path deep inside a volume, such as
                // its Download folder, still highlights that volume's chip. A tap on a chip jumps
                // to the volume's root.
                FilterChip(
                    selected = currentPath.value.startsWith(location.path),
                    onClick = { currentPath.value = location.path },
                    label = { Text(location.name) },
                    leadingIcon = {
                        Icon(if (location.isRemovable) Icons.Default.SdCard else Icons.Default.PhoneAndroid, null)
                    }
                )
            }
        }
        Row(verticalAlignment = Alignment.CenterVertically) {
            // parentFile is null only at the file system root, which disables the button. Going up
            // past a volume's root can reach folders that list nothing.
            val parent = File(currentPath.value).parentFile
            IconButton(onClick = { parent?.let { currentPath.value = it.absolutePath } }, enabled = parent != null) {
                Icon(Icons.Default.ArrowUpward, contentDescription = stringResource(R.string.back))
            }
            Text(currentPath.value, style = MaterialTheme.typography.bodySmall)
        }
        Box(modifier = Modifier.weight(1f)) {
            // Shown both for a truly empty folder and for one that could not be read;
            // selectDirectory only picks the wording.
            if (files.isEmpty()) {
                Text(
                    stringResource(if (selectDirectory) R.string.no_directories_found else R.string.no_files_found),
                    modifier = Modifier.padding(16.dp),
                    color = MaterialTheme.colorScheme.onSurfaceVariant
                )
            } else {
                LazyColumn {
                    // Rows are keyed by absolute path, which is unique within one folder, so a row
                    // keeps its identity while the listing changes. What a tap on a row does is
                    // decided by FileListItemContent.
                    @Suppress("UNCHECKED_CAST", "CAST_NEVER_SUCCEEDS")
                    items(
                        count = files.size,
                        key = ItemKeyLambda({ (it as File).absolutePath }, files),
                        contentType = ItemContentTypeLambda(NullContentType, files),
                        itemContent = FileListItemContent(files, selectDirectory, onFileSelected, currentPath)
                            as @Composable LazyItemScope.(Int) -> Unit
                    )
                }
            }
        }
        Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.End) {
            TextButton(onClick = onDismiss) { Text(stringResource(R.string.cancel)) }
            // Select returns the open folder as it stands, even an empty one. In file mode this
            // button is absent, so a result can come only from a tap on a file row.
            if (selectDirectory) {
                Button(onClick = { onFileSelected(currentPath.value) }) { Text(stringResource(R.string.select)) }
            }
        }
    }
}
