/*
 * Lists and extracts the partitions of an Android OTA payload that is reached over HTTP. Each
 * public entry point wraps the URL in a Remote and takes the payload's start as 0 for a bare
 * payload.bin, or from zipPayloadOffset for a zip. It then builds a Payload, which fetches the
 * header and the manifest. Proto decodes the manifest's protobuf into per-field value lists.
 * listPartitions turns the partition entries into JSON, and extract walks one partition's
 * operations, fetching, checking and decompressing each blob into the output file while reporting
 * through ProgressCallback.
 */
package com.norromex.payloaddumper

import java.io.File
import java.io.IOException
import java.io.RandomAccessFile
import java.net.HttpURLConnection
import java.net.URL
import java.nio.ByteBuffer
import java.security.MessageDigest
import org.apache.commons.compress.compressors.bzip2.BZip2CompressorInputStream
import org.json.JSONArray
import org.json.JSONObject
import org.tukaani.xz.XZInputStream

/**
 * Reads the partitions of an Android A/B OTA payload that lies on a web server, as a payload.bin
 * or stored in an OTA zip. Only the header, the manifest and each operation's data are fetched,
 * with HTTP Range requests.
 */
object PayloadDumper {

    /**
     * Called on extract's own thread. After a false return no further call is made, not even the
     * completed one. The return value of a fatal warning is not consulted, because extraction has
     * already ended.
     */
    interface ProgressCallback {
        /**
         * status: 0 started, 1 progress (percentage 0 to 100), 2 completed, 3 warning; a warning
         * whose message contains "Fatal error:" ends the extraction. Returning false stops the
         * extraction at once.
         */
        fun onProgress(
            partitionName: String,
            currentOperation: Long,
            totalOperations: Long,
            percentage: Double,
            status: Int,
            warningOpIndex: Int,
            warningMessage: String
        ): Boolean
    }

    // InstallOperation types of the payload format that a full image is built from.
    private const val REPLACE = 0
    private const val REPLACE_BZ = 1
    private const val ZERO = 6
    private const val DISCARD = 7
    private const val REPLACE_XZ = 8

    fun listPartitionsRemoteBin(url: String, userAgent: String, cookie: String?): String =
        listPartitions(Payload(Remote(url, userAgent, cookie), 0))

    fun listPartitionsRemoteZip(url: String, userAgent: String, cookie: String?): String {
        val remote = Remote(url, userAgent, cookie)
        return listPartitions(Payload(remote, zipPayloadOffset(remote)))
    }

    /**
     * Network errors, a missing partition or a bad header come out as IOException rather than
     * through the callback.
     */
    fun extractPartitionRemoteBin(
        url: String,
        partitionName: String,
        outputPath: String,
        userAgent: String,
        cookie: String?,
        callback: ProgressCallback
    ) {
        extract(Payload(Remote(url, userAgent, cookie), 0), partitionName, outputPath, callback)
    }

    fun extractPartitionRemoteZip(
        url: String,
        partitionName: String,
        outputPath: String,
        userAgent: String,
        cookie: String?,
        callback: ProgressCallback
    ) {
        val remote = Remote(url, userAgent, cookie)
        extract(Payload(remote, zipPayloadOffset(remote)), partitionName, outputPath, callback)
    }

    /**
     * A JSON array with each partition's name, size and hex SHA-256 ("" when the payload has
     * none), from its new_partition_info.
     */
    private fun listPartitions(payload: Payload): String {
        // Field 13 of the manifest holds the partition entries. In each entry, field 1 is the name
        // and field 7 is the new image's info, whose fields 1 and 2 are the size and the hash. A
        // missing info gives size 0 and an empty hash.
        val partitions = JSONArray()
        for (partition in payload.manifest.messages(13)) {
            val info = partition.message(7)
            partitions.put(
                JSONObject()
                    .put("name", partition.string(1))
                    .put("size", info?.long(1) ?: 0L)
                    .put("hash", info?.bytes(2)?.joinToString("") { "%02x".format(it) } ?: "")
            )
        }
        return partitions.toString(2)
    }

    private fun extract(
        payload: Payload,
        partitionName: String,
        outputPath: String,
        callback: ProgressCallback
    ) {
        val partition = payload.manifest.messages(13).firstOrNull { it.string(1) == partitionName }
            ?: throw IOException("Partition $partitionName not found in the payload")
        val operations = partition.messages(8)
        val total = operations.size.toLong()
        // Manifest field 3 is the block size, with 4096 used when it is absent; every extent is
        // counted in blocks of this size.
        val blockSize = payload.manifest.long(3, 4096)
        val output = File(outputPath).absoluteFile
        output.parentFile?.mkdirs()
        // Opening with "rw" keeps an old file's contents, so the setLength(0) below is needed
        // before writing. The ZERO handling depends on every unwritten block reading as zero.
        RandomAccessFile(output, "rw").use { file ->
            file.setLength(0)
            if (!callback.onProgress(partitionName, 0, total, 0.0, 0, -1, "")) return
            for ((index, operation) in operations.withIndex()) {
                val percentage = index * 100.0 / total
                val type = operation.long(1).toInt()
                // Each extent as (byte offset, byte length) in the image.
                val extents = operation.messages(6).map { it.long(1) * blockSize to it.long(2) * blockSize }
                // No bytes are fetched or written for these types. With blockSize 4096 and one
                // extent of 8 blocks from block 100, end is 108 * 4096 = 442368, and the file is
                // lengthened to that only if it is shorter.
                if (type == ZERO || type == DISCARD) {
                    // The file was emptied above, so growing it leaves zeros in these blocks.
                    val end = extents.maxOfOrNull { it.first + it.second } ?: 0L
                    if (file.length() < end) file.setLength(end)
                } else {
                    if (type != REPLACE && type != REPLACE_BZ && type != REPLACE_XZ) {
                        callback.onProgress(
                            partitionName, index.toLong(), total, percentage, 3, index,
                            "Fatal error: operation $index has type $type, which a full image cannot use"
                        )
                        return
                    }
                    // Field 2 is the blob's offset from the payload's data section and field 3 is
                    // its length. The whole blob is read into memory in one request.
                    val data = payload.remote.read(
                        payload.dataOffset + operation.long(2), operation.long(3).toInt()
                    )
                    val expectedHash = operation.bytes(8)
                    // The check runs only when the operation carries a hash in field 8. On a
                    // mismatch the callback decides: true writes the data anyway, and false stops.
                    if (expectedHash != null &&
                        !MessageDigest.getInstance("SHA-256").digest(data).contentEquals(expectedHash) &&
                        !callback.onProgress(
                            partitionName, index.toLong(), total, percentage, 3, index,
                            "Operation $index: data does not match its SHA-256"
                        )
                    ) return
                    // By this point type is one of the three REPLACE kinds, so else means XZ. A
                    // decompression failure is fatal.
                    val image = try {
                        when (type) {
                            REPLACE -> data
                            REPLACE_BZ -> BZip2CompressorInputStream(data.inputStream()).use { it.readBytes() }
                            else -> XZInputStream(data.inputStream()).use { it.readBytes() }
                        }
                    } catch (e: IOException) {
                        callback.onProgress(
                            partitionName, index.toLong(), total, percentage, 3, index,
                            "Fatal error: operation $index could not be decompressed: ${e.message}"
                        )
                        return
                    }
                    // The decompressed bytes fill the extents in order, each extent taking up to
                    // its own length. With 12288 bytes and extents (0, 8192) and (40960, 8192),
                    // 8192 bytes go to offset 0 and 4096 go to 40960. A shorter image leaves later
                    // extents unwritten, and bytes beyond the extents are dropped.
                    var written = 0
                    for ((start, length) in extents) {
                        val count = minOf(length, (image.size - written).toLong()).toInt()
                        if (count <= 0) break
                        file.seek(start)
                        file.write(image, written, count)
                        written += count
                    }
                }
                val done = index + 1L
                if (!callback.onProgress(partitionName, done, total, done * 100.0 / total, 1, -1, "")) return
            }
        }
        // Reached only when every operation has run. A partition with no operations goes straight
        // from started to completed at 100.
        callback.onProgress(partitionName, total, total, 100.0, 2, -1, "")
    }

    /**
     * Where payload.bin's data starts in a zip: the end-of-central-directory record gives the
     * central directory, whose entry gives the local header that the data follows.
     */
    private fun zipPayloadOffset(remote: Remote): Long {
        // The record is 22 bytes and may end with a comment of up to 65535.
        val tail = remote.tail(22 + 65535)
        // Scans back from the last place a 22-byte record fits, so the record nearest the end
        // wins. Within that record, offset 12 gives the central directory's size and offset 16
        // gives its start.
        val end = (tail.size - 22 downTo 0).firstOrNull { tail.le(it, 4) == 0x06054b50L }
            ?: throw IOException("Not a zip file: no end of central directory")
        val directory = remote.read(tail.le(end + 16, 4), tail.le(end + 12, 4).toInt())
        var entry = 0
        // Each central directory entry has a 46-byte fixed part that begins with its signature:
        // the method is at 10, the name length at 28, the extra and comment lengths at 30 and 32,
        // and the local header offset at 42. An 11-byte name with 24 extra bytes and no comment
        // moves to the next entry 81 bytes on.
        while (entry + 46 <= directory.size && directory.le(entry, 4) == 0x02014b50L) {
            val nameLength = directory.le(entry + 28, 2).toInt()
            if (String(directory, entry + 46, nameLength) == "payload.bin") {
                // Method 0 means stored. The payload's ranges are read straight out of the zip, so
                // compressed data could not be used.
                if (directory.le(entry + 10, 2) != 0L) {
                    throw IOException("payload.bin is compressed in the zip; it must be stored")
                }
                val localHeader = directory.le(entry + 42, 4)
                val header = remote.read(localHeader, 30)
                // The data follows the 30-byte local header, its name and its extra field, whose
                // lengths at 26 and 28 can differ from the central entry's. A header at 1000 with
                // an 11-byte name and no extra field puts the payload at 1041.
                return localHeader + 30 + header.le(26, 2) + header.le(28, 2)
            }
            entry += 46 + nameLength + (directory.le(entry + 30, 2) + directory.le(entry + 32, 2)).toInt()
        }
        throw IOException("No payload.bin in the zip")
    }

    /** An unsigned little-endian value of size bytes at offset. */
    private fun ByteArray.le(offset: Int, size: Int): Long =
        (size - 1 downTo 0).fold(0L) { value, i -> value shl 8 or (this[offset + i].toLong() and 0xff) }

    /**
     * The payload at offset: "CrAU", version and manifest size (big-endian u64), for version 2 the
     * metadata signature size (u32), the manifest, the signature, then the operations' data.
     */
    private class Payload(val remote: Remote, offset: Long) {
        val manifest: Proto
        val dataOffset: Long

        init {
            // ByteBuffer reads big-endian by default, which matches the header: the magic is at 0,
            // the version at 4, the manifest size at 12 and, for version 2, the signature size at
            // 20.
            val header = ByteBuffer.wrap(remote.read(offset, 24))
            if (header.getInt(0) != 0x43724155) throw IOException("Not a payload: no CrAU magic")
            val version = header.getLong(4)
            val manifestSize = header.getLong(12)
            val signatureSize = if (version >= 2) header.getInt(20).toLong() and 0xffffffffL else 0L
            val manifestOffset = offset + if (version >= 2) 24 else 20
            manifest = Proto(remote.read(manifestOffset, manifestSize.toInt()))
            // For a bare version 2 payload with a 5000-byte manifest and a 300-byte signature, the
            // manifest starts at 24 and the data at 5324. Operation offsets count from here.
            dataOffset = manifestOffset + manifestSize + signatureSize
        }
    }

    /** Range reads of one URL, sending the User-Agent and, when there is one, the cookie. */
    internal class Remote(
        private val url: String,
        private val userAgent: String,
        private val cookie: String?
    ) {
        fun read(offset: Long, length: Int): ByteArray = fetch("bytes=$offset-${offset + length - 1}")

        fun tail(length: Int): ByteArray = fetch("bytes=-$length")

        /**
         * Each call opens its own connection and closes it in finally, so nothing is shared
         * between requests. Only 206 Partial Content is accepted, so a server that ignores Range
         * and answers 200 fails here instead of sending the whole file.
         */
        private fun fetch(range: String): ByteArray {
            val connection = URL(url).openConnection() as HttpURLConnection
            try {
                connection.setRequestProperty("Range", range)
                connection.setRequestProperty("User-Agent", userAgent)
                if (!cookie.isNullOrBlank()) connection.setRequestProperty("Cookie", cookie)
                val code = connection.responseCode
                if (code != HttpURLConnection.HTTP_PARTIAL) {
                    throw IOException("HTTP $code ${connection.responseMessage}: a range was asked for")
                }
                return connection.inputStream.use { it.readBytes() }
            } finally {
                connection.disconnect()
            }
        }
    }

    /**
     * The fields of one protobuf message that the manifest's reading needs: varints as Long,
     * length-delimited fields as ByteArray, each field's values in order.
     */
    private class Proto(bytes: ByteArray) {
        private val fields = HashMap<Int, MutableList<Any>>()

        init {
            var position = 0
            // Base-128 varint: seven bits per byte, least significant group first, with the high
            // bit set while more bytes follow. The bytes AC 02 give 44 + (2 shl 7) = 300. A buffer
            // that ends in the middle of a varint makes the array index throw.
            fun varint(): Long {
                var value = 0L
                var shift = 0
                while (true) {
                    val byte = bytes[position++].toInt()
                    value = value or ((byte and 0x7f).toLong() shl shift)
                    if (byte and 0x80 == 0) return value
                    shift += 7
                }
            }
            while (position < bytes.size) {
                val key = varint()
                // The low three bits of the key are the wire type and the rest is the field
                // number, so key 0x6A is field 13, type 2. Fixed 64-bit and 32-bit values are
                // skipped, so such fields read as absent.
                val value: Any = when ((key and 7).toInt()) {
                    0 -> varint()
                    1 -> { position += 8; continue }
                    2 -> {
                        val length = varint().toInt()
                        bytes.copyOfRange(position, position + length).also { position += length }
                    }
                    5 -> { position += 4; continue }
                    else -> throw IOException("Malformed manifest: wire type ${key and 7}")
                }
                fields.getOrPut((key ushr 3).toInt()) { mutableListOf() }.add(value)
            }
        }

        fun long(field: Int, default: Long = 0L): Long = fields[field]?.last() as Long? ?: default

        fun bytes(field: Int): ByteArray? = fields[field]?.last() as ByteArray?

        fun string(field: Int): String = bytes(field)?.let { String(it) } ?: ""

        fun message(field: Int): Proto? = bytes(field)?.let(::Proto)

        fun messages(field: Int): List<Proto> = fields[field].orEmpty().map { Proto(it as ByteArray) }
    }
}
