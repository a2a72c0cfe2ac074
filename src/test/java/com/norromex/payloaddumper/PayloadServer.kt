/*
 * Builds a synthetic payload.bin and OTA zip from the update_engine wire format and serves them
 * from a local HTTP server for the tests. TestPayload hand-encodes protobuf messages. Each
 * operation() call appends its data to a shared blob buffer and records that data's offset, so the
 * manifest and the blob area are built in one pass. It then prefixes the "CrAU" header and wraps
 * the result in a zip. PayloadServer maps URL paths to byte arrays and answers plain or ranged
 * GETs. It logs every request's headers and can hold requests behind a latch so tests can act
 * while an extraction is in flight.
 */
package com.norromex.payloaddumper

import com.sun.net.httpserver.Headers
import com.sun.net.httpserver.HttpServer
import java.io.ByteArrayOutputStream
import java.net.InetSocketAddress
import java.nio.ByteBuffer
import java.security.MessageDigest
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.CountDownLatch
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit
import java.util.zip.CRC32
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream
import org.apache.commons.compress.compressors.bzip2.BZip2CompressorOutputStream
import org.tukaani.xz.LZMA2Options
import org.tukaani.xz.XZOutputStream

/**
 * Shared by TestPayload and the tests to build both the per-operation and the whole-image SHA-256
 * digests.
 */
fun sha256(data: ByteArray): ByteArray = MessageDigest.getInstance("SHA-256").digest(data)

/**
 * A payload.bin of two partitions built from its format: boot (REPLACE, REPLACE_XZ, ZERO,
 * REPLACE_BZ over 5 blocks) and system (one REPLACE). The flags spoil one part for the error paths.
 */
class TestPayload(
    badOpHash: Boolean = false,
    badXz: Boolean = false
) {
    // Written into the manifest as block_size (field 3), and used by part() to turn block numbers
    // into byte offsets.
    val blockSize = 1024
    // Block 3 (bytes 3072..4095) is zeroed so that the ZERO operation on block 3 reproduces the
    // image exactly and the whole-image hash still matches.
    val boot = ByteArray(5 * blockSize) { (it * 7 % 251).toByte() }.also { it.fill(0, 3 * blockSize, 4 * blockSize) }
    val system = ByteArray(2 * blockSize) { (it % 13).toByte() }
    // Collects operation data in the order operation() is called. It must be declared before bin,
    // because bin's initializer calls operation() and property initializers run in declaration
    // order.
    private val blobs = ByteArrayOutputStream()

    // Base-128 varint, low 7 bits first, with the high bit marking that more bytes follow. For
    // example, 300 writes 0xAC (44 or 0x80), then shifts to 2 and writes 0x02.
    private fun varint(out: ByteArrayOutputStream, value: Long) {
        var v = value
        while (v >= 0x80) { out.write((v and 0x7f or 0x80).toInt()); v = v ushr 7 }
        out.write(v.toInt())
    }

    /** A message from (field, value) pairs: a Long is a varint, a ByteArray length-delimited. */
    private fun message(vararg fields: Pair<Int, Any>): ByteArray {
        val out = ByteArrayOutputStream()
        for ((number, value) in fields) {
            if (value is ByteArray) {
                varint(out, (number shl 3 or 2).toLong()); varint(out, value.size.toLong()); out.write(value)
            } else {
                varint(out, (number shl 3).toLong()); varint(out, value as Long)
            }
        }
        return out.toByteArray()
    }

    // Encodes an InstallOperation: type (1), dst_extents (6) as an Extent of start_block (1) and
    // num_blocks (2), data_offset (2), data_length (3) and data_sha256_hash (8). The offset is the
    // blob size before the write, so the first boot REPLACE gets offset 0 and length 1024, and the
    // XZ data follows at 1024. The hash defaults to the digest of whatever data is passed, so an
    // op without data, such as ZERO, gets neither blob nor hash.
    private fun operation(type: Long, start: Long, blocks: Long, data: ByteArray? = null, hash: ByteArray? = data?.let(::sha256)): ByteArray {
        val fields = mutableListOf<Pair<Int, Any>>(1 to type, 6 to message(1 to start, 2 to blocks))
        if (data != null) {
            fields += listOf(2 to blobs.size().toLong(), 3 to data.size.toLong())
            blobs.write(data)
        }
        if (hash != null) fields += 8 to hash
        return message(*fields.toTypedArray())
    }

    // PartitionUpdate as field 13 of the manifest: partition_name (1), new_partition_info (7) with
    // size and hash, then each operation as a repeated field 8.
    private fun partition(name: String, image: ByteArray, hash: ByteArray, vararg ops: ByteArray) =
        13 to message(1 to name.toByteArray(), 7 to message(1 to image.size.toLong(), 2 to hash), *ops.map { 8 to it }.toTypedArray())

    // Byte slice of boot covering the given blocks. For example, part(1, 2) is bytes 1024..3071.
    private fun part(from: Int, blocks: Int) = boot.copyOfRange(from * blockSize, (from + blocks) * blockSize)

    // Kotlin evaluates arguments left to right, so blob offsets follow the order written: boot
    // REPLACE, XZ, BZ, then the system REPLACE. Types 0, 8, 6 and 1 are REPLACE, REPLACE_XZ, ZERO
    // and REPLACE_BZ. With badXz the data is cut to 20 bytes and its hash is computed from those
    // same 20 bytes, so the hash check passes and decompression is what fails.
    val bin: ByteArray = run {
        val xz = ByteArrayOutputStream().also { o -> XZOutputStream(o, LZMA2Options()).use { it.write(part(1, 2)) } }.toByteArray()
        val bz = ByteArrayOutputStream().also { o -> BZip2CompressorOutputStream(o).use { it.write(part(4, 1)) } }.toByteArray()
        val manifest = message(
            3 to blockSize.toLong(),
            partition(
                "boot", boot, sha256(boot),
                operation(0, 0, 1, part(0, 1), if (badOpHash) ByteArray(32) else sha256(part(0, 1))),
                operation(8, 1, 2, if (badXz) xz.copyOf(20) else xz),
                operation(6, 3, 1),
                operation(1, 4, 1, bz)
            ),
            partition("system", system, sha256(system), operation(0, 0, 2, system))
        )
        val signature = ByteArray(16) { 9 }
        ByteArrayOutputStream().apply {
            write("CrAU".toByteArray())
            // The big-endian header (ByteBuffer's default order) is version 2 as a uint64, the
            // manifest length as a uint64, then the metadata signature length as a uint32, giving
            // 8 + 8 + 4 = 20 bytes. Readers use these lengths to find where the blob area starts.
            write(ByteBuffer.allocate(20).putLong(2).putLong(manifest.size.toLong()).putInt(signature.size).array())
            write(manifest); write(signature); write(blobs.toByteArray())
        }.toByteArray()
    }

    /** An OTA zip: a deflated entry, then payload.bin stored. */
    val zip: ByteArray = ByteArrayOutputStream().also { out ->
        ZipOutputStream(out).use { zip ->
            zip.putNextEntry(ZipEntry("META-INF/com/android/metadata"))
            zip.write("ota-type=AB\n".toByteArray())
            // ZipOutputStream requires size and CRC to be set before writing a STORED entry.
            // Storing it leaves payload.bin's bytes uncompressed inside the zip at a fixed offset.
            zip.putNextEntry(ZipEntry("payload.bin").apply {
                method = ZipEntry.STORED
                size = bin.size.toLong()
                crc = CRC32().also { it.update(bin) }.value
            })
            zip.write(bin)
        }
    }.toByteArray()
}

/** Serves files on 127.0.0.1 with Range (206), recording each request's headers. */
class PayloadServer : AutoCloseable {
    val files = mutableMapOf<String, ByteArray>()
    val requests = CopyOnWriteArrayList<Headers>()

    /** While set, requests wait for it to open. */
    @Volatile var gate: CountDownLatch? = null

    /**
     * Port 0 lets the OS choose a free port, and url() reads it back. The cached thread pool lets
     * other requests proceed while some wait on gate.
     */
    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
        executor = Executors.newCachedThreadPool()
        createContext("/") { exchange ->
            requests += exchange.requestHeaders
            gate?.await(20, TimeUnit.SECONDS)
            val body = files[exchange.requestURI.path]
            // Splitting "bytes=100-199" gives ["100", "199"]; a suffix range "bytes=-22" gives
            // ["", "22"].
            val range = exchange.requestHeaders.getFirst("Range")?.removePrefix("bytes=")?.split("-")
            if (body == null || range == null) {
                // A length of -1 tells HttpServer there is no body, which is used for the 404. A
                // request without Range gets the whole file with status 200.
                exchange.sendResponseHeaders(if (body == null) 404 else 200, body?.size?.toLong() ?: -1)
                body?.let { exchange.responseBody.write(it) }
            } else {
                // For a suffix range the last N bytes are sent. For example, a 5000-byte file with
                // "-22" gives start 4978 and end 4999. An explicit end is clamped to the last
                // byte.
                val start = if (range[0].isEmpty()) maxOf(0, body.size - range[1].toInt()) else range[0].toInt()
                val end = if (range[0].isEmpty()) body.size - 1 else minOf(range[1].toInt(), body.size - 1)
                exchange.responseHeaders.add("Content-Range", "bytes $start-$end/${body.size}")
                exchange.sendResponseHeaders(206, (end - start + 1).toLong())
                exchange.responseBody.write(body, start, end - start + 1)
            }
            exchange.close()
        }
        start()
    }

    fun url(path: String) = "http://127.0.0.1:${server.address.port}$path"

    /**
     * Stops at once, without waiting for exchanges in progress.
     */
    override fun close() = server.stop(0)
}
