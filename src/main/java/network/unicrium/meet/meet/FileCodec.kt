/*
 * Encrypts file chunks with AES-GCM into framed byte arrays, and parses and decrypts those frames.
 * A transfer id from transferId ties each frame to one sender, receiver and file. seal and open
 * build the nonce from the chunk index and authenticate the id plus index, so a frame placed under
 * a different id or index fails its tag. open takes the Frame that parse returns, and expectedLen
 * gives the plaintext size each index should yield.
 */
package network.unicrium.meet.meet

import java.nio.ByteBuffer
import java.security.MessageDigest
import javax.crypto.Cipher
import javax.crypto.spec.GCMParameterSpec
import javax.crypto.spec.SecretKeySpec

/**
 * File-transfer crypto + chunk framing.
 *
 * Transfer id: sha256(sender|receiver|fileSHA256hex|size|name)[0:16].
 * AES-GCM: IV=zero(8)||BE32(idx), AAD=id||BE32(idx), tag=16.
 * Wire frame: 0x46 | id(16) | BE32(idx) | sealed(ciphertext||tag).
 */
object FileCodec {
    const val CHUNK = 16_000                 // raw plaintext bytes per chunk
    const val MAX_BYTES = 2_147_483_648L     // 2 GiB hard cap per file
    const val HIGH_WATER = 1_048_576L        // backpressure threshold
    const val MAGIC: Byte = 0x46
    const val HEADER = 21                    // 1 + 16 + 4
    const val TAG = 16
    const val EXPIRE_MS = 7L * 24 * 3600 * 1000
    const val OFFER_TTL_MS = 120_000L            // offer/request expiry
    const val OFFLINE_MSG = "the other side is offline — both sides must be online to send a file"

    /**
     * Ceiling division: size 32001 gives (32001+15999)/16000 = 3, and size 0 gives 0.
     */
    fun chunkCount(size: Long): Long = (size + CHUNK - 1) / CHUNK

    fun cleanName(n: String?): String {
        // Strips path segments for both separator styles and caps the result at 255 chars; null or
        // empty input falls back to the default name.
        val base = (n ?: "dosya").substringAfterLast('/').substringAfterLast('\\').take(255)
        return base.ifEmpty { "dosya" }
    }

    fun sha256(b: ByteArray): ByteArray = MessageDigest.getInstance("SHA-256").digest(b)

    fun transferId(sender: String, receiver: String, sha256Hex: String, size: Long, name: String): ByteArray {
        // Sender, receiver and hash are lowercased so their case never changes the id, while the
        // name keeps its case.
        val s = "${sender.lowercase()}|${receiver.lowercase()}|${sha256Hex.lowercase()}|$size|$name"
        return sha256(s.toByteArray()).copyOf(16)
    }

    fun iv(index: Int): ByteArray {
        val iv = ByteArray(12)
        // Index 5 gives eleven zero bytes followed by 05.
        ByteBuffer.wrap(iv, 8, 4).putInt(index)   // bytes 0..7 zero
        return iv
    }

    fun aad(id: ByteArray, index: Int): ByteArray =
        id + ByteBuffer.allocate(4).putInt(index).array()

    private fun cipher(mode: Int, key: ByteArray, id: ByteArray, index: Int): Cipher {
        val c = Cipher.getInstance("AES/GCM/NoPadding")
        // A 128-bit tag matches TAG.
        c.init(mode, SecretKeySpec(key, "AES"), GCMParameterSpec(128, iv(index)))
        c.updateAAD(aad(id, index))
        return c
    }

    /** Sealed frame = 0x46 | id | BE32(idx) | ciphertext||tag. */
    fun seal(id: ByteArray, index: Int, key: ByteArray, plain: ByteArray, len: Int = plain.size): ByteArray {
        // The GCM output is ciphertext followed by a 16-byte tag, so a full chunk frame is
        // 21+16000+16 = 16037 bytes.
        val sealed = cipher(Cipher.ENCRYPT_MODE, key, id, index).doFinal(plain, 0, len)
        val out = ByteArray(HEADER + sealed.size)
        out[0] = MAGIC
        System.arraycopy(id, 0, out, 1, 16)
        ByteBuffer.wrap(out, 17, 4).putInt(index)
        System.arraycopy(sealed, 0, out, HEADER, sealed.size)
        return out
    }

    class Frame(val id: ByteArray, val index: Int, val sealed: ByteArray)

    fun parse(b: ByteArray): Frame? {
        /**
         * Anything shorter than header plus tag cannot carry a tag.
         */
        if (b.size < HEADER + TAG || b[0] != MAGIC) return null
        return Frame(b.copyOfRange(1, 17), ByteBuffer.wrap(b, 17, 4).int, b.copyOfRange(HEADER, b.size))
    }

    /** Throws AEADBadTagException on wrong key/tamper. */
    fun open(f: Frame, key: ByteArray): ByteArray =
        cipher(Cipher.DECRYPT_MODE, key, f.id, f.index).doFinal(f.sealed)

    fun expectedLen(size: Long, index: Long): Int {
        val last = chunkCount(size) - 1
        // For size 32001 the last index is 2, which gives 32001-32000 = 1; any other index gives
        // CHUNK.
        return if (index == last) (size - index * CHUNK).toInt() else CHUNK
    }

    fun hex(b: ByteArray): String = "0x" + b.joinToString("") { "%02x".format(it) }

    fun unhex(s: String): ByteArray {
        val h = if (s.startsWith("0x")) s.substring(2) else s
        require(h.length % 2 == 0)
        // Non-hex characters throw NumberFormatException.
        return ByteArray(h.length / 2) { h.substring(it * 2, it * 2 + 2).toInt(16).toByte() }
    }
}
