/*
 * Calls RemotePayloadRepository.extractPartition directly against the local server and checks the
 * shared state maps, the image file and the recorded requests. The extract helper seeds a
 * PartitionState and a cancel flag for one partition. It records each verificationStatus through
 * the update callback and collects every coroutine started through the launch callback.
 * extractPartition can return while that work is still running, so tests call finish() to join the
 * collected jobs before asserting. The expected hash defaults to the hex SHA-256 of the matching
 * image, so verification passes unless a test overrides it.
 */
package com.norromex.payloaddumper

import com.norromex.payloaddumper.repository.RemotePayloadRepository
import com.norromex.payloaddumper.state.PartitionInfo
import com.norromex.payloaddumper.state.PartitionState
import java.io.File
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.CountDownLatch
import java.util.concurrent.atomic.AtomicBoolean
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.sync.Semaphore
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder

/** Extraction through RemotePayloadRepository.extractPartition, as the Remote tab calls it. */
class RemotePayloadRepositoryTest {
    @get:Rule val temp = TemporaryFolder()
    private val server = PayloadServer()
    private val payload = TestPayload()
    private val states = ConcurrentHashMap<String, PartitionState>()
    private val cancelFlags = ConcurrentHashMap<String, AtomicBoolean>()
    private val jobs = ConcurrentHashMap<String, Job>()
    private val statuses = CopyOnWriteArrayList<String>()
    private val launched = CopyOnWriteArrayList<Job>()
    /**
     * Work launched through the repository's launch callback runs here, off the runBlocking
     * thread.
     */
    private val scope = CoroutineScope(Dispatchers.IO)

    /**
     * JUnit builds a new instance per test, so each test has its own server, and it is stopped
     * here.
     */
    @After fun stop() = server.close()

    private fun extract(
        name: String,
        file: String,
        bytes: ByteArray?,
        type: SourceType = SourceType.REMOTE_BIN,
        verify: Boolean = true,
        semaphore: Semaphore? = null,
        hash: String? = sha256(if (name == "boot") payload.boot else payload.system).joinToString("") { "%02x".format(it) },
        onUpdate: () -> Unit = {}
    ) = runBlocking {
        // With null nothing is registered at the path, so the server answers 404.
        bytes?.let { server.files[file] = it }
        states[name] = PartitionState(PartitionInfo(name, 0, hash))
        cancelFlags[name] = AtomicBoolean(false)
        RemotePayloadRepository().extractPartition(
            name, server.url(file), type, temp.root.path, "TestAgent", verify, states, cancelFlags, semaphore, jobs,
            { statuses += states[name]!!.verificationStatus; onUpdate() },
            { block -> scope.launch { block() }.also { launched += it } }
        )
    }

    private fun image(name: String) = File(temp.root, "$name.img")

    /**
     * Joins every launched job, so state and files are final when the assertions run.
     */
    private fun finish() = runBlocking { launched.forEach { it.join() } }

    @Test
    fun extractsFromPayloadBinAndVerifies() {
        extract("boot", "/payload.bin", payload.bin)
        finish()
        assertArrayEquals(payload.boot, image("boot").readBytes())
        assertEquals("Completed: ${image("boot").path}", states["boot"]!!.verificationStatus)
        assertEquals("Verified", states["boot"]!!.statusText)
        assertEquals(listOf("TestAgent"), server.requests.map { it.getFirst("User-Agent") }.distinct())
        // An empty jobs map means the finished extraction removed its entry.
        assertTrue(jobs.isEmpty())
    }

    @Test
    fun extractsFromZip() {
        extract("system", "/ota.zip", payload.zip, SourceType.REMOTE_ZIP)
        finish()
        assertArrayEquals(payload.system, image("system").readBytes())
        assertEquals("Verified", states["system"]!!.statusText)
    }

    @Test
    fun cancelDeletesTheImage() {
        // Setting the flag once the status reads "Extracting" cancels mid-extraction. The partly
        // written image must then be gone.
        extract("boot", "/payload.bin", payload.bin) { if (statuses.last() == "Extracting") cancelFlags["boot"]!!.set(true) }
        finish()
        assertEquals("Cancelled", states["boot"]!!.verificationStatus)
        assertFalse(image("boot").exists())
    }

    @Test
    fun queuesWhileNoPermitIsFree() {
        val semaphore = Semaphore(1)
        // The only permit is taken before extraction, so the partition queues. Releasing it lets
        // the launched work proceed.
        runBlocking { semaphore.acquire() }
        extract("system", "/payload.bin", payload.bin, semaphore = semaphore)
        assertEquals("Queued...", states["system"]!!.verificationStatus)
        assertTrue(states["system"]!!.isQueued)
        semaphore.release()
        finish()
        assertEquals("Verified", states["system"]!!.statusText)
        assertFalse(states["system"]!!.isQueued)
    }

    @Test
    fun undecompressableDataIsFatal() {
        // The XZ data is truncated while its operation hash still matches, so the failure comes
        // from decompression and is reported as fatal.
        extract("boot", "/payload.bin", TestPayload(badXz = true).bin)
        finish()
        assertTrue(states["boot"]!!.verificationStatus.startsWith("Error: Fatal error:"))
        assertFalse(states["boot"]!!.isExtracting)
        assertFalse(image("boot").exists())
    }

    @Test
    fun operationHashMismatchWarnsAndGoesOn() {
        extract("boot", "/payload.bin", TestPayload(badOpHash = true).bin)
        finish()
        // Operation 0 is boot's REPLACE, whose recorded hash does not match. The other operations
        // still apply, so the image comes out whole.
        assertTrue(statuses.any { it.startsWith("Warning: Operation 0") })
        assertArrayEquals(payload.boot, image("boot").readBytes())
    }

    @Test
    fun httpErrorIsReported() {
        extract("boot", "/missing.bin", null)
        finish()
        // /missing.bin was never registered, so the ranged request gets the server's 404.
        assertEquals("Error: HTTP 404 Not Found: a range was asked for", states["boot"]!!.verificationStatus)
    }

    @Test
    fun wrongImageHashFailsVerification() {
        // Sixty-four hex digits have the shape of a SHA-256 but differ from boot's digest, so the
        // image is written and then fails the final check.
        extract("boot", "/payload.bin", payload.bin, hash = "00".repeat(32))
        finish()
        assertEquals("Verification FAILED", states["boot"]!!.statusText)
    }
}
