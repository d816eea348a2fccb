/*
 * secp256k1 ECIES for signals and frames: seal picks the hybrid Pq form when the recipient's
 * ML-KEM key is known and plain ECIES otherwise; decrypt reads both, told apart by the first byte
 * (Pq.VERSION for the hybrid form, 0x04 — the start of the uncompressed ephemeral key — for plain).
 */
package network.unicrium.meet.crypto

import java.math.BigInteger
import java.security.SecureRandom
import javax.crypto.Cipher
import javax.crypto.spec.GCMParameterSpec
import javax.crypto.spec.SecretKeySpec
import org.bouncycastle.crypto.ec.CustomNamedCurves

/**
 * Plain form:
 * ```
 *   ephemeralPub(65) ‖ iv(12) ‖ ct+tag
 * ```
 * The AES-256-GCM key is `HKDF-SHA256(ikm = ecdh_x, salt = ephPub, info = "unicrium-meet ecies v1", 32)`;
 * the AAD is ephPub.
 */
object Ecies {

    private val CURVE = CustomNamedCurves.getByName("secp256k1")
    private const val PUB = 65
    private const val INFO = "unicrium-meet ecies v1"

    /** Hybrid (Pq v3) when [pq] is given, plain ECIES otherwise. */
    fun seal(pub: ByteArray, pq: ByteArray?, plain: String): ByteArray =
        if (pq != null) Pq.encrypt(pub, pq, plain) else encrypt(pub, plain)

    fun encrypt(pub: ByteArray, plain: String, random: SecureRandom = SecureRandom()): ByteArray {
        val ephPriv = newPrivateKey(random)
        val ephPub = publicKey(ephPriv)
        val iv = ByteArray(12).also { random.nextBytes(it) }
        val cipher = Cipher.getInstance("AES/GCM/NoPadding").apply {
            init(Cipher.ENCRYPT_MODE, key(sharedSecret(ephPriv, pub), ephPub), GCMParameterSpec(128, iv))
            updateAAD(ephPub)
        }
        return ephPub + iv + cipher.doFinal(plain.toByteArray(Charsets.UTF_8))
    }

    /** Opens either form with our private key; a wrong key or altered bytes throw. */
    fun decrypt(priv: ByteArray, data: ByteArray): String {
        if (data.isNotEmpty() && data[0] == Pq.VERSION) return Pq.decrypt(priv, data)
        require(data.size >= PUB + 12 + 16 && data[0] == 0x04.toByte()) { "Unknown cipher format" }
        val ephPub = data.copyOfRange(0, PUB)
        val iv = data.copyOfRange(PUB, PUB + 12)
        val cipher = Cipher.getInstance("AES/GCM/NoPadding").apply {
            init(Cipher.DECRYPT_MODE, key(sharedSecret(priv, ephPub), ephPub), GCMParameterSpec(128, iv))
            updateAAD(data, 0, PUB)
        }
        return String(cipher.doFinal(data, PUB + 12, data.size - PUB - 12), Charsets.UTF_8)
    }

    /** A uniformly random scalar in [1, n-1], as 32 bytes. */
    fun newPrivateKey(random: SecureRandom): ByteArray {
        while (true) {
            val d = BigInteger(256, random)
            if (d.signum() > 0 && d < CURVE.n) return to32(d)
        }
    }

    /** The 65-byte uncompressed public key (0x04 ‖ x ‖ y). */
    fun publicKey(priv: ByteArray): ByteArray =
        CURVE.g.multiply(BigInteger(1, priv)).normalize().getEncoded(false)

    /** ECDH: the 32-byte x coordinate of priv · pub. */
    fun sharedSecret(priv: ByteArray, pub: ByteArray): ByteArray {
        val p = CURVE.curve.decodePoint(pub).multiply(BigInteger(1, priv)).normalize()
        require(!p.isInfinity) { "Bad public key" }
        return p.affineXCoord.encoded
    }

    /** Unsigned big-endian, left-padded to 32 bytes. */
    fun to32(n: BigInteger): ByteArray {
        val b = n.toByteArray()
        return when {
            b.size == 32 -> b
            b.size > 32 -> b.copyOfRange(b.size - 32, b.size)
            else -> ByteArray(32 - b.size) + b
        }
    }

    private fun key(ecdhX: ByteArray, ephPub: ByteArray) =
        SecretKeySpec(Pq.hkdf(ecdhX, ephPub, INFO, 32), "AES")
}
