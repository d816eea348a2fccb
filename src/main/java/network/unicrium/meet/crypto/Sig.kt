/*
 * Signs the SHA-256 of a UTF-8 string with secp256k1 ECDSA and checks such signatures, using a
 * fixed 64-byte r then s layout. Signing always emits the low-s form, while verification takes
 * either form.
 */
package network.unicrium.meet.crypto

import java.math.BigInteger
import java.security.MessageDigest
import org.bouncycastle.crypto.digests.SHA256Digest
import org.bouncycastle.crypto.ec.CustomNamedCurves
import org.bouncycastle.crypto.params.ECDomainParameters
import org.bouncycastle.crypto.params.ECPrivateKeyParameters
import org.bouncycastle.crypto.params.ECPublicKeyParameters
import org.bouncycastle.crypto.signers.ECDSASigner
import org.bouncycastle.crypto.signers.HMacDSAKCalculator

/**
 * secp256k1 ECDSA signing + verification with a 64-byte `r ‖ s` signature.
 *
 * Signing is deterministic (the same inputs produce the same signature). Verification accepts
 * both s-form variants (low-s and high-s).
 */
object Sig {

    private val CURVE = CustomNamedCurves.getByName("secp256k1")
    private val DOMAIN = ECDomainParameters(CURVE.curve, CURVE.g, CURVE.n, CURVE.h)
    /**
     * Floor of n / 2, the largest s value kept as-is by sign.
     */
    private val HALF_N = CURVE.n.shiftRight(1)

    private fun hash(text: String): ByteArray =
        MessageDigest.getInstance("SHA-256").digest(text.toByteArray(Charsets.UTF_8))

    /**
     * Deterministically sign `SHA-256(text)` with secp256k1, returning 64 bytes (`r ‖ s`) with
     * low-s normalization.
     */
    fun sign(privateKey: ByteArray, text: String): ByteArray {
        val signer = ECDSASigner(HMacDSAKCalculator(SHA256Digest()))
        // BigInteger(1, …) reads the key bytes as an unsigned big-endian number.
        signer.init(true, ECPrivateKeyParameters(BigInteger(1, privateKey), DOMAIN))
        val rs = signer.generateSignature(hash(text))
        val r = rs[0]
        // If s is above n / 2 it becomes n − s, which verifies equally, so each signature has one
        // canonical form.
        val s = if (rs[1] > HALF_N) CURVE.n.subtract(rs[1]) else rs[1]
        return Ecies.to32(r) + Ecies.to32(s)
    }

    /** Verify a 64-byte `r ‖ s` signature over `SHA-256(text)`, accepting both s-form variants. */
    fun verify(publicKey: ByteArray, text: String, sig: ByteArray): Boolean {
        // Any length other than 64 is rejected before parsing.
        if (sig.size != 64) return false
        // Errors such as an undecodable public key end up as false instead of propagating.
        return runCatching {
            val signer = ECDSASigner()
            // decodePoint takes the key in SEC1 form, either compressed or uncompressed.
            signer.init(false, ECPublicKeyParameters(CURVE.curve.decodePoint(publicKey), DOMAIN))
            signer.verifySignature(
                hash(text),
                BigInteger(1, sig.copyOfRange(0, 32)),
                BigInteger(1, sig.copyOfRange(32, 64)),
            )
        }.getOrDefault(false)
    }
}
