/*
 * Runs the extraction of one partition from a remote payload in a background job and records its
 * progress in a shared map of PartitionState entries keyed by partition name. extractPartition
 * marks the entry as queued or starting and launches the work through the caller's launcher. That
 * work may first wait on a semaphore that caps how many extractions run at once, and it records
 * the job in the jobs map until it ends. performExtraction calls PayloadDumper with a progress
 * callback that writes each status into the map and stops the work on cancellation or a fatal
 * warning. It then deletes partial output or passes the image to HashVerifier. Each state change
 * is followed by updateState so observers can refresh.
 */
package com.norromex.payloaddumper.repository

import com.norromex.payloaddumper.PayloadDumper
import com.norromex.payloaddumper.SourceType
import com.norromex.payloaddumper.state.PartitionState
import com.norromex.payloaddumper.utils.HashVerifier
import java.io.File
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicBoolean
import kotlinx.coroutines.Job
import kotlinx.coroutines.sync.Semaphore

class RemotePayloadRepository {
    
    suspend fun extractPartition(
        partitionName: String,
        source: String,
        type: SourceType,
        outputDir: String,
        userAgent: String,
        verify: Boolean,
        partitionStates: ConcurrentHashMap<String, PartitionState>,
        cancelFlags: ConcurrentHashMap<String, AtomicBoolean>,
        semaphore: Semaphore?,
        jobs: ConcurrentHashMap<String, Job>,
        updateState: () -> Unit,
        launchJob: (suspend () -> Unit) -> Job,
        cookie: String? = null
    ) {
        // Nothing is launched for a name that is not already in the map, and every later update
        // uses s?.copy, so an entry removed meanwhile stays absent.
        partitionStates[partitionName] ?: return
        
        // Clears a cancel request left from an earlier run so the new job does not stop at once; a
        // name with no flag cannot be cancelled.
        cancelFlags[partitionName]?.set(false)
        
        // availablePermits only chooses which label is shown; the job below still calls acquire
        // either way. Both branches set isQueued = true, which the job's outer finally resets.
        if (semaphore != null && semaphore.availablePermits == 0) {
            partitionStates.compute(partitionName) { _, s ->
                s?.copy(
                    isQueued = true,
                    isExtracting = false,
                    extractionProgress = 0f,
                    verificationStatus = "Queued..."
                )
            }
            updateState()
        } else {
            partitionStates.compute(partitionName) { _, s ->
                s?.copy(
                    isExtracting = true,
                    isQueued = true,
                    extractionProgress = 0f,
                    verificationStatus = "Starting..."
                )
            }
            updateState()
        }
        
        val outputPath = "$outputDir/$partitionName.img"
        
        // The launcher decides the coroutine scope; the returned job is stored under the partition
        // name at the end of this method, and the job's outer finally removes that entry.
        val job = launchJob {
            try {
                if (semaphore != null) {
                    // Suspends until a permit is free, so the number of extractions running at
                    // once never exceeds the semaphore's permit count.
                    semaphore.acquire()
                    try {
                        // Checked after the wait, so a partition cancelled while queued ends as
                        // "Cancelled" without opening the source or writing the output file.
                        if (cancelFlags[partitionName]?.get() == true) {
                            partitionStates.compute(partitionName) { _, s ->
                                s?.copy(
                                    isExtracting = false,
                                    isQueued = false,
                                    verificationStatus = "Cancelled"
                                )
                            }
                            updateState()
                            // Leaves the job body early; the inner finally still releases the
                            // permit, and the outer finally still clears isQueued and the jobs
                            // entry.
                            return@launchJob
                        }
                        
                        partitionStates.compute(partitionName) { _, s ->
                            s?.copy(
                                isExtracting = true,
                                isQueued = true,
                                verificationStatus = "Starting..."
                            )
                        }
                        updateState()
                        
                        performExtraction(
                            partitionName, source, type, outputPath, userAgent, verify,
                            partitionStates, cancelFlags, updateState, cookie
                        )
                    } finally {
                        // Releasing in finally means an exception inside performExtraction cannot
                        // hold a permit and block the partitions waiting behind it.
                        semaphore.release()
                    }
                } else {
                    performExtraction(
                        partitionName, source, type, outputPath, userAgent, verify,
                        partitionStates, cancelFlags, updateState, cookie
                    )
                }
            } finally {
                // Runs on normal completion, on cancellation and on exceptions alike.
                jobs.remove(partitionName)
                partitionStates.compute(partitionName) { _, s ->
                    s?.copy(isQueued = false)
                }
                updateState()
            }
        }
        
        jobs[partitionName] = job
    }
    
    private suspend fun performExtraction(
        partitionName: String,
        source: String,
        type: SourceType,
        outputPath: String,
        userAgent: String,
        verify: Boolean,
        partitionStates: ConcurrentHashMap<String, PartitionState>,
        cancelFlags: ConcurrentHashMap<String, AtomicBoolean>,
        updateState: () -> Unit,
        cookie: String? = null
    ) {
        // The callback can only answer true or false, so these flags record why it stopped the
        // extraction; they are read after the PayloadDumper call returns.
        val wasCancelled = AtomicBoolean(false)
        val hadFatalError = AtomicBoolean(false)
        
        val callback = object : PayloadDumper.ProgressCallback {
            override fun onProgress(
                partitionName: String,
                currentOperation: Long,
                totalOperations: Long,
                percentage: Double,
                status: Int,
                warningOpIndex: Int,
                warningMessage: String
            ): Boolean {
                // Returning false asks PayloadDumper to stop. The flag is checked on every report,
                // so a cancel takes effect at the next progress call.
                if (cancelFlags[partitionName]?.get() == true) {
                    wasCancelled.set(true)
                    return false
                }
                
                // Status codes: 0 = started, 1 = progress, 2 = completed, 3 = warning
                when (status) {
                    0 -> {
                        partitionStates.compute(partitionName) { _, s ->
                            s?.copy(
                                extractionProgress = 0f,
                                verificationStatus = "Started"
                            )
                        }
                    }
                    1 -> {
                        partitionStates.compute(partitionName) { _, s ->
                            s?.copy(
                                extractionProgress = percentage.toFloat(),
                                verificationStatus = "Extracting"
                            )
                        }
                    }
                    2 -> {
                        partitionStates.compute(partitionName) { _, s ->
                            s?.copy(
                                extractionProgress = 100f,
                                verificationStatus = "Completed"
                            )
                        }
                    }
                    3 -> {
                        // A warning counts as fatal only when its text contains "Fatal error:" in
                        // any letter case. For example, "fatal error: bad block" stops the
                        // extraction, while any other warning just updates the status and lets it
                        // continue.
                        if (warningMessage.contains("Fatal error:", ignoreCase = true)) {
                            hadFatalError.set(true)
                            partitionStates.compute(partitionName) { _, s ->
                                s?.copy(verificationStatus = "Error: $warningMessage")
                            }
                            // This return skips the updateState below, so observers first see the
                            // error text through the updateState at the end of performExtraction.
                            return false
                        } else {
                            partitionStates.compute(partitionName) { _, s ->
                                s?.copy(verificationStatus = "Warning: $warningMessage")
                            }
                        }
                    }
                }
                updateState()
                return true
            }
        }
        
        try {
            // Only the two remote source types are accepted; any other type throws, and the catch
            // below records it as an error status.
            when (type) {
                SourceType.REMOTE_BIN -> PayloadDumper.extractPartitionRemoteBin(
                    source, partitionName, outputPath, userAgent, cookie, callback
                )
                SourceType.REMOTE_ZIP -> PayloadDumper.extractPartitionRemoteZip(
                    source, partitionName, outputPath, userAgent, cookie, callback
                )
                else -> throw IllegalArgumentException("Invalid type for remote extraction")
            }
            
            when {
                // Cancellation is checked before a fatal error, so a run with both flags set ends
                // as "Cancelled"; in both cases the partial image is deleted.
                wasCancelled.get() -> {
                    File(outputPath).delete()
                    partitionStates.compute(partitionName) { _, s ->
                        s?.copy(
                            isExtracting = false,
                            verificationStatus = "Cancelled"
                        )
                    }
                }
                hadFatalError.get() -> {
                    File(outputPath).delete()
                    // Leaves the "Error: ..." status that the callback wrote and only clears
                    // isExtracting.
                    partitionStates.compute(partitionName) { _, s ->
                        s?.copy(isExtracting = false)
                    }
                }
                else -> {
                    partitionStates.compute(partitionName) { _, s ->
                        s?.copy(
                            isExtracting = false,
                            verificationStatus = "Completed: $outputPath"
                        )
                    }
                    
                    // Reads the entry again after the update to get the current hash. Verification
                    // runs only when verify is true, the entry still exists and the hash is
                    // neither null nor empty.
                    val partState = partitionStates[partitionName]
                    if (verify && partState != null && !partState.partition.hash.isNullOrEmpty()) {
                        HashVerifier.verifyPartition(
                            partitionName, outputPath, partState.partition.hash,
                            partitionStates, updateState
                        )
                    }
                }
            }
        } catch (e: Exception) {
            // Any exception, including the invalid-type one, removes the partly written file and
            // stores the exception message as the status.
            File(outputPath).delete()
            partitionStates.compute(partitionName) { _, s ->
                s?.copy(
                    isExtracting = false,
                    verificationStatus = "Error: ${e.message}"
                )
            }
        }
        // A single refresh after the final state is written, on every path through this method.
        updateState()
    }
}
