/*
 * Implements ML-KEM-768 key encapsulation over polynomials of 256 coefficients modulo 3329. keygen
 * expands a 64-byte seed into a public key and the secret state kept in KeyPair. encapsulate turns
 * a public key and 32 bytes into a ciphertext and a shared secret, and decapsulate recovers that
 * secret. Both paths share pkeEncrypt, which decapsulate reruns to check the ciphertext.
 * Polynomials pass between packed bytes, normal form and NTT form, and every product goes through
 * mulNtt in NTT form.
 */
package network.unicrium.meet.crypto

import java.security.MessageDigest
import java.security.SecureRandom
import org.bouncycastle.crypto.digests.SHA3Digest
import org.bouncycastle.crypto.digests.SHAKEDigest

object MlKem768 {
    /**
     * 1184 is three 384-byte polynomials (256 coefficients of 12 bits each) followed by the
     * 32-byte rho seed.
     */
    const val PUBLIC_KEY_SIZE = 1184
    /**
     * 1088 is three u polynomials at DU = 10 bits (320 bytes each) plus v at DV = 4 bits (128
     * bytes).
     */
    const val CIPHERTEXT_SIZE = 1088
    private const val Q = 3329
    private const val N = 256
    private const val K = 3
    private const val ETA1 = 2
    private const val ETA2 = 2
    private const val DU = 10
    private const val DV = 4

    /**
     * Powers of 17 at bit-reversed 7-bit indices: ZETAS[0] = 1, and ZETAS[1] = 17^64 mod Q because
     * bitRev7(1) = 64.
     */
    private val ZETAS = IntArray(128) { powQ(17, bitRev7(it)) }
    private val GAMMAS = IntArray(128) { powQ(17, 2 * bitRev7(it) + 1) }

    /**
     * sHat stays in NTT form, h is SHA3-256 of publicKey, and z is the second half of the keygen
     * seed.
     */
    class KeyPair(val publicKey: ByteArray, internal val sHat: Array<IntArray>, internal val h: ByteArray, internal val z: ByteArray)
    class Encapsulation(val cipherText: ByteArray, val sharedSecret: ByteArray)

    fun keygen(seed: ByteArray): KeyPair {
        require(seed.size == 64) { "seed must be 64 bytes" }
        val d = seed.copyOfRange(0, 32)
        val z = seed.copyOfRange(32, 64)
        /**
         * The input is d followed by one byte holding K; the 64-byte digest splits into the matrix
         * seed rho and the noise seed sigma.
         */
        val g = sha3(512, d, byteArrayOf(K.toByte()))
        val rho = g.copyOfRange(0, 32)
        val sigma = g.copyOfRange(32, 64)
        val aHat = matrix(rho)
        /**
         * s uses PRF nonces 0..2 and e uses 3..5, so no two noise polynomials come from the same
         * input.
         */
        val s = Array(K) { i -> ntt(cbd(ETA1, prf(ETA1, sigma, i))) }
        val e = Array(K) { i -> ntt(cbd(ETA1, prf(ETA1, sigma, K + i))) }
        val publicKey = ByteArray(PUBLIC_KEY_SIZE)
        for (i in 0 until K) {
            var t = e[i]
            // t is encoded without an inverse transform, so the key stores A·s + e in NTT form, as
            // pkeEncrypt expects when it decodes tHat.
            for (j in 0 until K) t = add(t, mulNtt(aHat[i][j], s[j]))
            encode(12, t, publicKey, i * 384)
        }
        rho.copyInto(publicKey, K * 384)
        return KeyPair(publicKey, s, sha3(256, publicKey), z)
    }

    fun encapsulate(publicKey: ByteArray, random: SecureRandom = SecureRandom()): Encapsulation {
        // Draws the message and delegates, so the result equals the other overload's for the same
        // 32 bytes.
        val messageSeed = ByteArray(32).also(random::nextBytes)
        return encapsulate(publicKey, messageSeed)
    }

    fun encapsulate(publicKey: ByteArray, m: ByteArray): Encapsulation {
        require(publicKey.size == PUBLIC_KEY_SIZE)
        require(m.size == 32)
        // Each encoded polynomial of the key must survive a decode/encode round trip (coefficients < Q)
        for (i in 0 until K) {
            // decode reduces each 12-bit value mod Q, so a stored value from 3329 to 4095
            // re-encodes differently and fails the require.
            val keyPart = decode(12, publicKey, i * 384)
            val encoded = ByteArray(384).also { encode(12, keyPart, it, 0) }
            require(encoded.contentEquals(publicKey.copyOfRange(i * 384, i * 384 + 384))) { "Invalid ML-KEM key" }
        }
        // The first 32 bytes become the shared secret and the last 32 the encryption randomness r.
        val kr = sha3(512, m, sha3(256, publicKey))
        return Encapsulation(pkeEncrypt(publicKey, m, kr.copyOfRange(32, 64)), kr.copyOfRange(0, 32))
    }

    fun decapsulate(kp: KeyPair, c: ByteArray): ByteArray {
        require(c.size == CIPHERTEXT_SIZE)
        val m = pkeDecrypt(kp.sHat, c)
        val kr = sha3(512, m, kp.h)
        val cPrime = pkeEncrypt(kp.publicKey, m, kr.copyOfRange(32, 64))
        // Implicit rejection: a mismatching re-encryption yields a key derived from z instead
        val rejectionKey = shake(256, 32, kp.z, c)
        // rejectionKey is computed on both outcomes, so each does the same hashing before the
        // full-array comparison.
        return if (MessageDigest.isEqual(cPrime, c)) kr.copyOfRange(0, 32) else rejectionKey
    }

    private fun pkeEncrypt(ek: ByteArray, m: ByteArray, r: ByteArray): ByteArray {
        val tHat = Array(K) { i -> decode(12, ek, i * 384) }
        val aHat = matrix(ek.copyOfRange(K * 384, PUBLIC_KEY_SIZE))
        val y = Array(K) { i -> ntt(cbd(ETA1, prf(ETA1, r, i))) }
        // e1 and e2 stay in normal form because they are added after invNtt; e2 takes nonce 6.
        val e1 = Array(K) { i -> cbd(ETA2, prf(ETA2, r, K + i)) }
        val e2 = cbd(ETA2, prf(ETA2, r, 2 * K))
        val c = ByteArray(CIPHERTEXT_SIZE)
        for (i in 0 until K) {
            var uHat = IntArray(N)
            // Reading aHat[j][i] multiplies by the transpose of the matrix keygen used.
            for (j in 0 until K) uHat = add(uHat, mulNtt(aHat[j][i], y[j]))
            val u = add(invNtt(uHat), e1[i])
            encode(DU, IntArray(N) { compress(DU, u[it]) }, c, i * 32 * DU)
        }
        var product = IntArray(N)
        for (i in 0 until K) product = add(product, mulNtt(tHat[i], y[i]))
        // Message bit it is bit (it mod 8) of byte it/8; decompress(1, 1) = (3329 + 1) >> 1 =
        // 1665, and a 0 bit stays 0.
        val mu = IntArray(N) { decompress(1, (m[it ushr 3].toInt() ushr (it and 7)) and 1) }
        val v = add(add(invNtt(product), e2), mu)
        encode(DV, IntArray(N) { compress(DV, v[it]) }, c, K * 32 * DU)
        return c
    }

    private fun pkeDecrypt(sHat: Array<IntArray>, c: ByteArray): ByteArray {
        val v = IntArray(N) { decompress(DV, decode(DV, c, K * 32 * DU)[it]) }
        var product = IntArray(N)
        for (i in 0 until K) {
            val u = IntArray(N) { decompress(DU, decode(DU, c, i * 32 * DU)[it]) }
            product = add(product, mulNtt(sHat[i], ntt(u)))
        }
        // w is mu plus small noise, so each coefficient lies near 0 or near 1665.
        val w = sub(v, invNtt(product))
        val out = ByteArray(32)
        // compress(1, x): x = 1665 gives (3330 + 1664) / 3329 = 1; x = 3000 gives 7664 / 3329 = 2,
        // masked to 0, so values near Q decode as 0.
        encode(1, IntArray(N) { compress(1, w[it]) }, out, 0)
        return out
    }

    /**
     * Entry [i][j] feeds byte j and then byte i into the XOF.
     */
    private fun matrix(rho: ByteArray): Array<Array<IntArray>> = Array(K) { i -> Array(K) { j -> sampleNtt(rho, j, i) } }

    /**
     * Rejection sampling: each 3 bytes give two 12-bit candidates, and only values below Q are
     * kept. For bytes FF 0F 00, d1 = 4095 is dropped and d2 = 0 is kept. 168-byte blocks are
     * squeezed until all 256 coefficients are filled.
     */
    private fun sampleNtt(rho: ByteArray, column: Int, row: Int): IntArray {
        val xof = SHAKEDigest(128)
        xof.update(rho, 0, rho.size)
        xof.update(column.toByte())
        xof.update(row.toByte())
        val out = IntArray(N)
        var j = 0
        val block = ByteArray(168)
        while (j < N) {
            xof.doOutput(block, 0, block.size)
            var offset = 0
            while (offset + 3 <= block.size && j < N) {
                val b0 = block[offset].toInt() and 255
                val b1 = block[offset + 1].toInt() and 255
                val b2 = block[offset + 2].toInt() and 255
                offset += 3
                val d1 = b0 + 256 * (b1 and 15)
                val d2 = (b1 shr 4) + 16 * b2
                if (d1 < Q) out[j++] = d1
                if (d2 < Q && j < N) out[j++] = d2
            }
        }
        return out
    }

    /**
     * Each coefficient is a difference of two eta-bit sums, so for eta = 2 it lies in −2..2,
     * stored mod Q (−2 becomes 3327); 4 bits × 256 uses all 128 prf bytes.
     */
    private fun cbd(eta: Int, bytes: ByteArray): IntArray {
        val f = IntArray(N)
        for (i in 0 until N) {
            var x = 0
            var y = 0
            for (j in 0 until eta) {
                x += cbdBit(bytes, 2 * i * eta + j)
                y += cbdBit(bytes, 2 * i * eta + eta + j)
            }
            f[i] = mod(x - y)
        }
        return f
    }

    private fun cbdBit(bytes: ByteArray, index: Int): Int = (bytes[index ushr 3].toInt() ushr (index and 7)) and 1

    /**
     * Layers with len 128, 64, …, 2 use 1 + 2 + … + 64 = 127 zetas; the result is 128 coefficient
     * pairs, which mulNtt multiplies pair by pair.
     */
    private fun ntt(input: IntArray): IntArray {
        val f = input.copyOf()
        var k = 1
        var len = 128
        while (len >= 2) {
            var start = 0
            while (start < N) {
                val zeta = ZETAS[k++]
                for (j in start until start + len) {
                    val t = ((zeta.toLong() * f[j + len]) % Q).toInt()
                    f[j + len] = mod(f[j] - t)
                    f[j] = mod(f[j] + t)
                }
                start += 2 * len
            }
            len /= 2
        }
        return f
    }

    /**
     * Undoes ntt layer by layer, with len rising from 2 to 128 and zetas taken from index 127 down
     * to 1.
     */
    private fun invNtt(input: IntArray): IntArray {
        val f = input.copyOf()
        var k = 127
        var len = 2
        while (len <= 128) {
            var start = 0
            while (start < N) {
                val zeta = ZETAS[k--]
                for (j in start until start + len) {
                    val t = f[j]
                    f[j] = mod(t + f[j + len])
                    f[j + len] = ((zeta.toLong() * mod(f[j + len] - t)) % Q).toInt()
                }
                start += 2 * len
            }
            len *= 2
        }
        // 3303 is the inverse of 128 modulo Q
        for (i in f.indices) f[i] = ((f[i].toLong() * 3303) % Q).toInt()
        return f
    }

    /**
     * Each pair is multiplied modulo X² − GAMMAS[i], so the X² term folds back as a1·b1·gamma.
     */
    private fun mulNtt(a: IntArray, b: IntArray): IntArray {
        val out = IntArray(N)
        for (i in 0 until 128) {
            val a0 = a[2 * i].toLong()
            val a1 = a[2 * i + 1].toLong()
            val b0 = b[2 * i].toLong()
            val b1 = b[2 * i + 1].toLong()
            out[2 * i] = ((a0 * b0 + ((a1 * b1) % Q) * GAMMAS[i]) % Q).toInt()
            out[2 * i + 1] = ((a0 * b1 + a1 * b0) % Q).toInt()
        }
        return out
    }

    /**
     * Packs values least significant bit first; each value must already fit in bits, since nothing
     * masks it. It writes 256·bits/8 bytes, e.g. 384 at 12 bits.
     */
    private fun encode(bits: Int, f: IntArray, out: ByteArray, offset: Int) {
        var buffer = 0L
        var count = 0
        var cursor = offset
        for (value in f) {
            buffer = buffer or (value.toLong() shl count)
            count += bits
            while (count >= 8) {
                out[cursor++] = buffer.toByte()
                buffer = buffer ushr 8
                count -= 8
            }
        }
    }

    private fun decode(bits: Int, bytes: ByteArray, offset: Int): IntArray {
        val f = IntArray(N)
        val mask = (1 shl bits) - 1
        var count = 0
        var buffer = 0L
        var cursor = offset
        for (i in 0 until N) {
            while (count < bits) {
                buffer = buffer or ((bytes[cursor++].toLong() and 255) shl count)
                count += 8
            }
            f[i] = (buffer and mask.toLong()).toInt()
            buffer = buffer ushr bits
            count -= bits
        }
        // Only 12-bit data is reduced; compressed widths are returned exactly as read.
        if (bits == 12) for (i in f.indices) f[i] %= Q
        return f
    }

    /**
     * Rounds x·2^d/Q to the nearest integer and keeps d bits: d = 4, x = 1000 gives (16000 + 1664)
     * / 3329 = 5.
     */
    private fun compress(d: Int, x: Int): Int = ((((x.toLong() shl d) + Q / 2) / Q) and ((1L shl d) - 1)).toInt()

    /**
     * Returns to the nearest multiple of Q/2^d: d = 4, y = 5 gives (16645 + 8) >> 4 = 1040.
     */
    private fun decompress(d: Int, y: Int): Int = ((y.toLong() * Q + (1L shl (d - 1))) shr d).toInt()

    /**
     * 64·eta bytes give cbd exactly 2·eta bits per coefficient; the nonce b is cut to one byte.
     */
    private fun prf(eta: Int, s: ByteArray, b: Int): ByteArray = shake(256, 64 * eta, s, byteArrayOf(b.toByte()))

    private fun sha3(bits: Int, vararg parts: ByteArray): ByteArray {
        val digest = SHA3Digest(bits)
        for (p in parts) digest.update(p, 0, p.size)
        return ByteArray(bits / 8).also { digest.doFinal(it, 0) }
    }

    private fun shake(bits: Int, output: Int, vararg parts: ByteArray): ByteArray {
        val digest = SHAKEDigest(bits)
        for (p in parts) digest.update(p, 0, p.size)
        return ByteArray(output).also { digest.doFinal(it, 0, it.size) }
    }

    private fun add(a: IntArray, b: IntArray): IntArray = IntArray(N) { mod(a[it] + b[it]) }
    private fun sub(a: IntArray, b: IntArray): IntArray = IntArray(N) { mod(a[it] - b[it]) }
    /**
     * Lifts negative remainders into 0..Q−1: mod(−2) = (−2 + 3329) % 3329 = 3327.
     */
    private fun mod(x: Int): Int = ((x % Q) + Q) % Q
    /**
     * Square-and-multiply modulo Q; exponents here reach at most 2·127 + 1 = 255.
     */
    private fun powQ(base: Int, exponent: Int): Int {
        var result = 1L
        var b = base.toLong()
        var e = exponent
        while (e > 0) {
            if ((e and 1) == 1) result = (result * b) % Q
            b = (b * b) % Q
            e = e ushr 1
        }
        return result.toInt()
    }
    /**
     * Reverses the low 7 bits: bitRev7(1) = 64 and bitRev7(3) = 96.
     */
    private fun bitRev7(v: Int): Int = (0 until 7).fold(0) { r, bit -> if (((v ushr bit) and 1) == 1) r or (1 shl (6 - bit)) else r }
}
