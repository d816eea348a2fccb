/*
 * Resumes a chunked file transfer. next() infers progress from the file length, write() places
 * chunk i at i*16000 bytes and cuts the file after it, and sha256Hex() hashes whatever is on disk.
 */
package network.unicrium.meet.meet

import java.io.File
import java.io.FileInputStream
import java.io.RandomAccessFile
import java.security.MessageDigest

/** Writes received chunks into a partial file, resuming by committed offset. */
class PartReceiver(val file: File, val size: Long) {
    val total: Long = FileCodec.chunkCount(size)

    /** Next expected chunk index, derived from the committed on-disk length (16000 plain bytes per chunk). */
    fun next(): Long {
        if (!file.exists()) return 0L
        // Example: size 40000 and length 32000 give chunk 2; length 40000 gives total.
        val committed = minOf(file.length(), size)
        if (committed == size) return total
        return committed / FileCodec.CHUNK
    }

    fun complete(): Boolean = next() == total

    fun write(index: Long, plain: ByteArray) {
        file.parentFile?.mkdirs()
        RandomAccessFile(file, "rw").use { raf ->
            raf.seek(index * FileCodec.CHUNK); raf.write(plain)
            // Truncates after this chunk, so rewriting an earlier index moves next() back to
            // there.
            raf.setLength(index * FileCodec.CHUNK + plain.size)
        }
    }

    fun sha256Hex(): String {
        val md = MessageDigest.getInstance("SHA-256")
        // A missing file yields the digest of zero bytes.
        if (file.exists()) {
            FileInputStream(file).use { ins ->
                val buf = ByteArray(65536); var n: Int
                while (ins.read(buf).also { n = it } > 0) md.update(buf, 0, n)
            }
        }
        return FileCodec.hex(md.digest())
    }

    fun delete() { file.delete() }
}
