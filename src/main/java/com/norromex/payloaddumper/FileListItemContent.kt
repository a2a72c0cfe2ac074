/*
 * Draws one row of a lazily composed file list by passing the file at the given index and a click
 * handler to FileItem. Change flags for scope and index decide whether the row body runs or is
 * skipped. A click on a directory writes its absolute path into the shared currentPath state, and
 * a click on a file reports it through onFileSelected.
 */
package com.norromex.payloaddumper

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.*
import java.io.File

class FileListItemContent(
    private val items: List<File>,
    private val selectDirectory: Boolean,
    private val onFileSelected: (String) -> Unit,
    private val currentPath: MutableState<String>
) : (LazyItemScope, Int, Composer, Int) -> Unit {
    override fun invoke(scope: LazyItemScope, index: Int, composer: Composer, changed: Int) {
        sourceInformation(composer, "CN(it)178@8834L22:LazyDsl.kt#428nma")
        // Assigning this local writes currentPath.value, so the click handler changes the state
        // holder that was passed in.
        var currentPathValue by currentPath
        var dirty = changed

        // When the caller left the scope bits unset, the composer is asked: 0x4 marks the scope as
        // changed and 0x2 as unchanged.
        if ((changed and 0x6) == 0) {
            dirty = dirty or
                    if (composer.changed(scope)) {
                        0x4
                    } else {
                        0x2
                    }
        }
        if ((changed and 0x30) == 0) {
            dirty = dirty or
                    if (composer.changed(index)) {
                        0x20
                    } else {
                        0x10
                    }
        }
        // The row body runs unless the masked flags equal exactly 0x92; otherwise the group is
        // skipped and the earlier output stays.
        if (composer.shouldExecute((dirty and 0x93) != 0x92, dirty and 1)) {
            if (isTraceInProgress()) {
                traceEventStart(
                    802480018,
                    dirty,
                    -1,
                    "androidx.compose.foundation.lazy.items.<anonymous> (LazyDsl.kt:178)",
                )
            }
            // The index must lie within items, or the list lookup throws.
            val file = items[index]
            composer.startReplaceGroup(-1677578469)
            sourceInformation(composer, "CN(file)*212@9850L248,210@9781L318:FilePicker.kt#jhdyyo")
            sourceInformationMarkerStart(
                composer,
                -1578133950,
                "CC(remember):FilePicker.kt#9igjgp",
            )
            // Only file, selectDirectory and onFileSelected invalidate the stored handler;
            // changedInstance checks whether file is the same object.
            val invalid =
                composer.changedInstance(file) or
                        composer.changed(selectDirectory) or
                        composer.changed(onFileSelected)
            val remembered =
                composer.rememberedValue()
            // Directories are opened; files are picked only when not selecting a directory
            val onClick = if (invalid || remembered === Composer.Empty) {
                val value: () -> Unit = {
                    if (file.isDirectory) {
                        currentPathValue = file.absolutePath
                    } else if (!selectDirectory) {
                        onFileSelected(file.absolutePath)
                    }
                }
                // The handler is stored so that later passes with unchanged inputs reuse this
                // lambda instance.
                composer.updateRememberedValue(value)
                value
            } else {
                @Suppress("UNCHECKED_CAST")
                remembered as () -> Unit
            }
            sourceInformationMarkerEnd(composer)
            FileItem(file, onClick, composer, 0)
            composer.endReplaceGroup()
            if (isTraceInProgress()) {
                traceEventEnd()
            }
        } else {
            composer.skipToGroupEnd()
        }
    }
}
