/*
 * Encrypts a UTF-8 string to a recipient under a key that mixes a secp256k1 ECIES shared secret
 * with an ML-KEM-768 shared secret, then reverses this with the recipient's ECIES private key.
 * encrypt builds the 1154-byte header, derives the AES key through hybridKey and seals with
 * AES-256-GCM. decrypt slices the same offsets back out and gets the ML-KEM secret through keys().
 * keys() fills a shared cache under the object's lock, and its seed and the message key both come
 * from hkdf.
 */
package network.unicrium.meet.crypto

import java.security.MessageDigest
import java.security.SecureRandom
import javax.crypto.Cipher
import javax.crypto.spec.GCMParameterSpec
import javax.crypto.spec.SecretKeySpec
import org.bouncycastle.crypto.digests.SHA256Digest
import org.bouncycastle.crypto.generators.HKDFBytesGenerator
import org.bouncycastle.crypto.params.HKDFParameters

/**
 * Hybrid (post-quantum) message encryption.
 *
 * Format v3 (paired with an ML-KEM-768 recipient key):
 * ```
 *   0x03 ‖ ephemeralPub(65) ‖ kemCt(1088) ‖ iv(12) ‖ ct+tag
 * ```
 * The symmetric key mixes a secp256k1 ECIES shared secret (ephemeral⇄encPriv) with an ML-KEM-768
 * shared secret via HKDF. AEAD is AES-256-GCM; the AAD is the prefix `version‖ephPub‖kemCt`
 * (1154 bytes).
 */
object Pq {

    /** Cipher format version. */
    const val VERSION: Byte = 0x03

    private const val KEM_CT = MlKem768.CIPHERTEXT_SIZE
    private const val HEAD = 1 + 65 + KEM_CT     // 1154

    /** ML-KEM-768 public-key size, for validating a peer's key before encrypting to it. */
    const val PUBLIC_KEY_SIZE = MlKem768.PUBLIC_KEY_SIZE

    /** Derived ML-KEM keypairs, keyed by the hex of the ECIES private key. */
    private val cache = HashMap<String, Keys>()

    /**
     * Pairs the published ML-KEM public key with the full key pair; only the public bytes are
     * meant to be handed to peers.
     */
    class Keys(val publicKey: ByteArray, internal val keyPair: MlKem768.KeyPair)

    /** Our ML-KEM-768 keypair, derived deterministically from our ECIES private key (cached). */
    @Synchronized
    fun keys(encPriv: ByteArray): Keys {
        // Two lowercase hex digits per byte, so a 32-byte key gives a 64-character cache id.
        val id = encPriv.joinToString("") { "%02x".format(it) }
        // Equal key bytes get back the same cached Keys instance, so the seed is derived and
        // keygen runs at most once per id.
        return cache.getOrPut(id) {
            // The salt is empty and the output is 64 bytes, which becomes the keygen seed.
            val seed = hkdf(encPriv, ByteArray(0), "unicrium-meet ml-kem-768 seed v1", 64)
            val kp = MlKem768.keygen(seed)
            Keys(kp.publicKey, kp)
        }
    }

    /**
     * Encrypt `plaintext` to a hybrid recipient. `recipientPub` is the recipient's secp256k1
     * ECIES key (65) and `recipientPqPub` their ML-KEM-768 public key (1184).
     */
    fun encrypt(
        recipientPub: ByteArray,
        recipientPqPub: ByteArray,
        plaintext: String,
        random: SecureRandom = SecureRandom(),
    ): ByteArray {
        // A wrongly sized peer key fails here, before any randomness is used or any secret is
        // derived.
        require(recipientPqPub.size == PUBLIC_KEY_SIZE) { "Bad ML-KEM key" }
        val ephPriv = Ecies.newPrivateKey(random)
        val ephPub = Ecies.publicKey(ephPriv)
        val kem = MlKem768.encapsulate(recipientPqPub, random)

        // These bytes are both the start of the output and the AAD, so altering the version,
        // ephPub or kemCt makes decryption's tag check fail.
        val head = byteArrayOf(VERSION) + ephPub + kem.cipherText // the AEAD AAD, length HEAD
        // A fresh random 12-byte IV is drawn for every message, alongside a fresh ephemeral key.
        val iv = ByteArray(12).also { random.nextBytes(it) }
        val key = hybridKey(Ecies.sharedSecret(ephPriv, recipientPub), kem.sharedSecret, ephPub, kem.cipherText)
        val cipher = Cipher.getInstance("AES/GCM/NoPadding").apply {
            init(Cipher.ENCRYPT_MODE, key, GCMParameterSpec(128, iv))
            updateAAD(head)
        }
        // Output layout: 1154-byte head, 12-byte IV, then ciphertext with a 16-byte tag; a 5-byte
        // plaintext gives 1154 + 12 + 5 + 16 = 1187 bytes.
        return head + iv + cipher.doFinal(plaintext.toByteArray(Charsets.UTF_8))
    }

    /** Decrypt a v3 message with our secp256k1 ECIES private key. */
    fun decrypt(encPriv: ByteArray, data: ByteArray): String {
        // The minimum is 1154 + 12 + 16 = 1182 bytes, which is an empty plaintext plus its tag.
        require(data.size >= HEAD + 12 + 16 && data[0] == VERSION) { "Unknown cipher format" }
        val ephPub = data.copyOfRange(1, 1 + 65)
        val kemCt = data.copyOfRange(1 + 65, HEAD)
        val iv = data.copyOfRange(HEAD, HEAD + 12)
        val kemSecret = MlKem768.decapsulate(keys(encPriv).keyPair, kemCt)
        val key = hybridKey(Ecies.sharedSecret(encPriv, ephPub), kemSecret, ephPub, kemCt)
        val cipher = Cipher.getInstance("AES/GCM/NoPadding").apply {
            init(Cipher.DECRYPT_MODE, key, GCMParameterSpec(128, iv))
            // The AAD is read straight from the received prefix, matching the head that encrypt
            // authenticated.
            updateAAD(data, 0, HEAD)
        }
        // doFinal checks the tag before returning, and a mismatch throws instead of yielding text.
        return String(cipher.doFinal(data, HEAD + 12, data.size - HEAD - 12), Charsets.UTF_8)
    }

    /**
     * `HKDF-SHA256(ikm = ecdh_x ‖ kem_ss, salt = SHA256(ephPub ‖ kemCt), info = "unicrium-meet hybrid v1", 32)`.
     */
    private fun hybridKey(ecdhX: ByteArray, kemSecret: ByteArray, ephPub: ByteArray, kemCt: ByteArray): SecretKeySpec {
        // The ECDH part comes first and the KEM secret second, and both sides must concatenate
        // them in this order.
        val ikm = ecdhX + kemSecret
        // Hashing ephPub and kemCt into the salt ties the key to this message's exact header
        // values.
        val salt = sha256(ephPub + kemCt)
        return SecretKeySpec(hkdf(ikm, salt, "unicrium-meet hybrid v1", 32), "AES")
    }

    /**
     * Also used by keys() for the 64-byte seed; len bytes of HKDF-SHA256 output are returned.
     */
    fun hkdf(ikm: ByteArray, salt: ByteArray, info: String, len: Int): ByteArray {
        val gen = HKDFBytesGenerator(SHA256Digest())
        gen.init(HKDFParameters(ikm, salt, info.toByteArray(Charsets.UTF_8)))
        return ByteArray(len).also { gen.generateBytes(it, 0, len) }
    }

    private fun sha256(b: ByteArray) = MessageDigest.getInstance("SHA-256").digest(b)
}
