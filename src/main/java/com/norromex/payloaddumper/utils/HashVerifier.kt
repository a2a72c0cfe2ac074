/*
 * Hashes a file with SHA-256 off the main thread and checks it against an expected hex hash,
 * tracking progress and result in a shared per-partition state map. Every change swaps in a copy
 * of the partition's entry via compute and then calls updateState; a partition without an entry
 * stays absent, since copy on null yields null.
 */
package com.norromex.payloaddumper.utils

import com.norromex.payloaddumper.state.PartitionState
import java.io.File
import java.io.FileInputStream
import java.security.MessageDigest
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

object HashVerifier {

    suspend fun verifyPartition(
        partitionName: String,
        filePath: String,
        expectedHash: String,
        partitionStates: ConcurrentHashMap<String, PartitionState>,
        updateState: () -> Unit
    ) {
        // Marks the partition as verifying before any IO starts, so observers see the status at
        // once.
        partitionStates.compute(partitionName) { _, state ->
            state?.copy(
                progress = 0f,
                statusText = "Verifying...",
                isVerifying = true
            )
        }
        updateState()

        withContext(Dispatchers.IO) {
            try {
                val file = File(filePath)
                val digest = MessageDigest.getInstance("SHA-256")
                val fis = FileInputStream(file)
                val buffer = ByteArray(8192)
                var bytesRead: Int
                var totalBytes = 0L
                val fileSize = file.length()

                fis.use {
                    // Progress runs 0–100: 4096 of 16384 bytes read gives 25; an empty file skips
                    // the loop, so its zero length is never divided by.
                    while (fis.read(buffer).also { bytesRead = it } != -1) {
                        digest.update(buffer, 0, bytesRead)
                        totalBytes += bytesRead
                        val progress = (totalBytes * 100f) / fileSize

                        partitionStates.compute(partitionName) { _, state ->
                            state?.copy(progress = progress)
                        }
                        updateState()
                    }
                }

                // Two lowercase hex digits per byte give 64 characters; case is ignored when
                // comparing.
                val calculatedHash = digest.digest().joinToString("") { "%02x".format(it) }
                val verified = calculatedHash.equals(expectedHash, ignoreCase = true)

                partitionStates.compute(partitionName) { _, state ->
                    state?.copy(
                        isVerifying = false,
                        verified = verified,
                        progress = 100f,
                        statusText = if (verified) "Verified" else "Verification FAILED"
                    )
                }
            } catch (e: Exception) {
                // On failure progress keeps its last value and the exception message goes into the
                // status.
                partitionStates.compute(partitionName) { _, state ->
                    state?.copy(
                        isVerifying = false,
                        statusText = "Verify Error: ${e.message}"
                    )
                }
            }
            // Publishes the final state on both the success and failure paths.
            updateState()
        }
    }
}
