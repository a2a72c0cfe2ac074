/*
 * Keeps the remote screen's Compose state and runs its loads and extractions. load checks the
 * URL's first four bytes with detect, fetches the listing through PayloadDumper, and fills
 * partitions, partitionStates and states. extract then passes each chosen name to
 * RemotePayloadRepository, together with the shared maps, an optional Semaphore and updateState.
 * partitionStates is the mutable map handed to the repository, and states is the copy the UI
 * reads, refreshed by updateState.
 */
package com.norromex.payloaddumper.state

import android.content.SharedPreferences
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import com.norromex.payloaddumper.PayloadDumper
import com.norromex.payloaddumper.R
import com.norromex.payloaddumper.SourceType
import com.norromex.payloaddumper.repository.RemotePayloadRepository
import com.norromex.payloaddumper.ui.screens.FileDetectionResult
import com.norromex.payloaddumper.ui.screens.outputDir
import com.norromex.payloaddumper.ui.screens.userAgent
import java.io.File
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicBoolean
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Semaphore
import org.json.JSONArray

/**
 * What the Remote tab shows and runs: the URL and cookie, the loaded listing and each partition's
 * extraction. It lives as long as the activity, whose scope runs the loads and extractions; the
 * settings are read from prefs when a load or extraction starts.
 */
class RemoteFilesState(private val prefs: SharedPreferences, private val scope: CoroutineScope) {
    var url by mutableStateOf("")
    var cookie by mutableStateOf("")
    var showBrowser by mutableStateOf(false)

    // R.string.validating_url, then loading_partitions, while a load runs; null otherwise.
    var loadingText by mutableStateOf<Int?>(null)
        private set
    var error by mutableStateOf<String?>(null)
        private set

    // The listing's raw JSON; null shows the URL entry.
    var listing by mutableStateOf<String?>(null)
    var partitions by mutableStateOf(emptyList<PartitionInfo>())
        private set
    var states by mutableStateOf(emptyMap<String, PartitionState>())
        private set

    val partitionStates = ConcurrentHashMap<String, PartitionState>()
    val cancelFlags = ConcurrentHashMap<String, AtomicBoolean>()
    val jobs = ConcurrentHashMap<String, Job>()
    private val repository = RemotePayloadRepository()
    /**
     * The trimmed URL and source kind from the last successful load. extract uses these rather
     * than the current text field, so a load must succeed first.
     */
    private var source = ""
    private var type = SourceType.REMOTE_BIN

    // Kept while the limit stays the same, so that every extraction shares its permits.
    private var semaphore: Semaphore? = null
    private var semaphorePermits = 0

    fun load() {
        val source = url.trim()
        val userAgent = prefs.userAgent()
        // A blank cookie becomes null, so no Cookie header is sent.
        val cookie = cookie.ifBlank { null }
        error = null
        loadingText = R.string.validating_url
        // Runs on the IO dispatcher. detect turns its own failures into an Error result, and any
        // other exception ends in the catch below.
        scope.launch(Dispatchers.IO) {
            try {
                when (val result = detect(source, userAgent, cookie)) {
                    is FileDetectionResult.Error -> error = result.message
                    is FileDetectionResult.Success -> {
                        loadingText = R.string.loading_partitions
                        val json = if (result.type == SourceType.REMOTE_ZIP) {
                            PayloadDumper.listPartitionsRemoteZip(source, userAgent, cookie)
                        } else {
                            PayloadDumper.listPartitionsRemoteBin(source, userAgent, cookie)
                        }
                        val array = JSONArray(json)
                        val list = List(array.length()) { index ->
                            array.getJSONObject(index).run {
                                PartitionInfo(getString("name"), getLong("size"), optString("hash"))
                            }
                        }
                        // The new listing's states replace the old ones. source and type change
                        // only here, after the listing has parsed.
                        partitionStates.clear()
                        list.forEach { partitionStates[it.name] = PartitionState(it) }
                        this@RemoteFilesState.source = source
                        type = result.type
                        partitions = list
                        listing = json
                        updateState()
                    }
                }
            } catch (e: Exception) {
                error = e.message ?: e.toString()
            }
            // Cleared on success and on failure alike, which re-enables the Load button.
            loadingText = null
        }
    }

    /** The source's first bytes tell a payload.bin ("CrAU") from a zip ("PK\u0003\u0004"). */
    private fun detect(source: String, userAgent: String, cookie: String?): FileDetectionResult =
        try {
            // ISO-8859-1 maps each byte to one char, so the four bytes compare exactly against the
            // magic strings.
            val head = String(PayloadDumper.Remote(source, userAgent, cookie).read(0, 4), Charsets.ISO_8859_1)
            when (head) {
                "CrAU" -> FileDetectionResult.Success(SourceType.REMOTE_BIN)
                "PK\u0003\u0004" -> FileDetectionResult.Success(SourceType.REMOTE_ZIP)
                else -> FileDetectionResult.Error("Not a payload.bin or an OTA zip: $source")
            }
        } catch (e: Exception) {
            FileDetectionResult.Error(e.message ?: e.toString())
        }

    fun extract(names: List<String>) {
        val outputDir = prefs.outputDir()
        File(outputDir).mkdirs()
        val userAgent = prefs.userAgent()
        // Options are read at call time, so a settings change applies to the next extract call.
        // Verification is on by default.
        val verify = prefs.getBoolean("verify_sha256", true)
        val semaphore = semaphore()
        scope.launch {
            for (name in names) {
                cancelFlags.getOrPut(name) { AtomicBoolean(false) }
                repository.extractPartition(
                    name, source, type, outputDir, userAgent, verify, partitionStates, cancelFlags,
                    semaphore, jobs, ::updateState,
                    { block -> scope.launch(Dispatchers.IO) { block() } },
                    cookie.ifBlank { null }
                )
            }
        }
    }

    /**
     * Only names that extract has already given a flag can be cancelled; other names are ignored.
     */
    fun cancel(names: List<String>) {
        names.forEach { cancelFlags[it]?.set(true) }
    }

    /**
     * Returns null when the limit is off, which means no cap. A changed limit makes a new
     * Semaphore, so extractions still holding the old one are not counted against the new cap. A
     * stored limit below 1 makes the constructor throw.
     */
    private fun semaphore(): Semaphore? {
        if (!prefs.getBoolean("limit_concurrent", false)) return null
        val permits = prefs.getInt("concurrent_limit", 2)
        if (semaphore == null || permits != semaphorePermits) {
            semaphore = Semaphore(permits)
            semaphorePermits = permits
        }
        return semaphore
    }

    private fun updateState() {
        // A fresh copy, so later writes to partitionStates do not change the map the UI already
        // holds.
        states = HashMap(partitionStates)
    }
}
