/*
 * The Meet encryption key, the secp256k1 key pair whose 65-byte public half is registered on chain
 * and to which peers seal signals. It comes from the wallet key by a numbered scheme:
 *   v1: the wallet key itself;
 *   v2: HKDF-SHA256(ikm = wallet private key, salt = empty, info = "unicrium-meet enc key v2", 32),
 *       reduced into [1, n-1], so the wallet key never does ECDH.
 * choose keeps the version whose public key is on chain, else the one saved for this wallet,
 * else the newest.
 */
package network.unicrium.meet.crypto

import java.math.BigInteger
import org.bouncycastle.crypto.ec.CustomNamedCurves
import org.web3j.crypto.ECKeyPair

object MeetKeys {

    private const val CURRENT = 2

    private val N = CustomNamedCurves.getByName("secp256k1").n

    class EncryptionKey(val privateKey: ByteArray, val publicKey: ByteArray)

    private fun derive(keyPair: ECKeyPair, version: Int): EncryptionKey {
        val wallet = Ecies.to32(keyPair.privateKey)
        val priv = when (version) {
            1 -> wallet
            2 -> Ecies.to32(
                BigInteger(1, Pq.hkdf(wallet, ByteArray(0), "unicrium-meet enc key v2", 32))
                    .mod(N.subtract(BigInteger.ONE)).add(BigInteger.ONE)
            )
            else -> throw IllegalArgumentException("Unknown key version $version")
        }
        return EncryptionKey(priv, Ecies.publicKey(priv))
    }

    /** (version, key): the registered one if any matches [onChainPub], else [savedVersion] (0 = none saved), else [CURRENT]. */
    fun choose(keyPair: ECKeyPair, onChainPub: ByteArray?, savedVersion: Int): Pair<Int, EncryptionKey> {
        if (onChainPub != null && onChainPub.isNotEmpty()) {
            for (v in CURRENT downTo 1) {
                val k = derive(keyPair, v)
                if (k.publicKey.contentEquals(onChainPub)) return v to k
            }
        }
        val v = if (savedVersion in 1..CURRENT) savedVersion else CURRENT
        return v to derive(keyPair, v)
    }
}
