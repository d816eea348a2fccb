/*
 * Checks the crypto helpers against fixed rules: Ecies sealing with and without a Pq key and what
 * it refuses, how MeetKeys picks a key version, BIP-39 phrase handling, EIP-55 addresses, and
 * deterministic low-S signatures. Keys are fresh random ones, except those derived from the fixed
 * test phrase, whose expected address pins the derivation.
 */
package network.unicrium.meet.crypto

import java.math.BigInteger
import java.security.SecureRandom
import org.bouncycastle.crypto.ec.CustomNamedCurves
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

class CryptoRulesTest {
    /**
     * The well-known BIP-39 test phrase, whose last word "about" is its valid checksum word.
     */
    private val phrase = "abandon abandon abandon abandon abandon abandon abandon abandon abandon abandon abandon about"
    private fun priv() = Ecies.newPrivateKey(SecureRandom())
    private fun fails(f: () -> Unit) = assertTrue(runCatching(f).isFailure)

    @Test
    fun eciesOpensBothFormsOnlyWithTheRightKey() {
        val me = priv(); val other = priv(); val pub = Ecies.publicKey(me)
        val plain = Ecies.seal(pub, null, "hi ü")
        val hybrid = Ecies.seal(pub, Pq.keys(me).publicKey, "hi ü")
        // A plain seal starts with the uncompressed-point byte 0x04, and a hybrid one with
        // Pq.VERSION, so decrypt can tell the two forms apart.
        assertEquals(0x04.toByte(), plain[0]); assertEquals(Pq.VERSION, hybrid[0])
        for (c in listOf(plain, hybrid)) {
            assertEquals("hi ü", Ecies.decrypt(me, c))
            fails { Ecies.decrypt(other, c) }
            // Changing the last byte and cutting the last 17 bytes must both fail for each form.
            fails { Ecies.decrypt(me, c.copyOf().also { it[it.size - 1] = (it[it.size - 1] + 1).toByte() }) }
            fails { Ecies.decrypt(me, c.copyOf(c.size - 17)) }
        }
        // A Pq public key of the wrong size (100 bytes) is refused when sealing.
        fails { Ecies.seal(pub, ByteArray(100), "x") }
        // A first byte of 0x05 matches neither form and is refused.
        fails { Ecies.decrypt(me, byteArrayOf(0x05) + plain.copyOfRange(1, plain.size)) }
    }

    @Test
    fun meetKeysPickOnChainMatchThenServedThenNewest() {
        val kp = WalletCrypto.keyPair(phrase)
        val v1 = Ecies.publicKey(Ecies.to32(kp.privateKey))
        // With nothing on chain and served version 0, choose gives version 2. That key pair
        // differs from v1, which is derived directly from the wallet's private key.
        val v2 = MeetKeys.choose(kp, null, 0).also { assertEquals(2, it.first) }.second
        assertFalse(v2.publicKey.contentEquals(v1))
        assertTrue(v2.publicKey.contentEquals(Ecies.publicKey(v2.privateKey)))
        // A key on chain that matches v1 or v2 wins over the served number. With no match, a known
        // served version (1) is used, while an unknown one (7) falls back to the newest, 2.
        assertEquals(1, MeetKeys.choose(kp, v1, 2).first)
        assertEquals(2, MeetKeys.choose(kp, v2.publicKey, 1).first)
        val stranger = Ecies.publicKey(priv())
        assertEquals(1, MeetKeys.choose(kp, stranger, 1).first)
        assertEquals(2, MeetKeys.choose(kp, ByteArray(0), 7).first)
        assertTrue(MeetKeys.choose(kp, null, 1).second.publicKey.contentEquals(v1))
    }

    @Test
    fun walletPhrasesAndAddressesFollowBip39AndEip55() {
        val messy = "  " + phrase.uppercase().replace(" ", " \t\n ") + " "
        // normalize lowercases, trims, and turns any run of spaces, tabs and newlines into a
        // single space.
        assertEquals(phrase, WalletCrypto.normalize(messy))
        assertTrue(WalletCrypto.isValid(messy))
        // A wrong checksum word and an eleven-word phrase are both invalid.
        assertFalse(WalletCrypto.isValid(phrase.replace("about", "abandon")))
        assertFalse(WalletCrypto.isValid(phrase.substringAfter(" ")))
        assertTrue(WalletCrypto.isValid(WalletCrypto.newMnemonic()))
        val a = WalletCrypto.address(WalletCrypto.keyPair(messy))
        assertEquals("0x9858EfFD232B4033E47d90003D41EC34EcaEda94", a)
        // Lowercase and uppercase hex are accepted next to the checksummed form. A wrong mixed
        // case, a dropped character or a non-hex 'g' is rejected.
        assertTrue(listOf(a, a.lowercase(), "0x" + a.substring(2).uppercase()).all(WalletCrypto::isAddress))
        val badCase = a.replace("Ef", "eF")
        assertFalse(listOf(badCase, a.drop(1), a.dropLast(1), a.replace('9', 'g')).any(WalletCrypto::isAddress))
    }

    @Test
    fun sigIsDeterministicLowSAndVerifiesOnlyTheSignedText() {
        val k = priv(); val pub = Ecies.publicKey(k); val n = CustomNamedCurves.getByName("secp256k1").n
        val s = Sig.sign(k, "room|1")
        assertTrue(s.contentEquals(Sig.sign(k, "room|1")))
        // The s half must be at most n/2, the low-S form.
        assertTrue(BigInteger(1, s.copyOfRange(32, 64)) <= n.shiftRight(1))
        assertTrue(Sig.verify(pub, "room|1", s))
        // The high-S twin, n − s, still verifies, so verify accepts both forms while sign produces
        // only the low one.
        val highS = s.copyOfRange(0, 32) + Ecies.to32(n.subtract(BigInteger(1, s.copyOfRange(32, 64))))
        assertTrue(Sig.verify(pub, "room|1", highS))
        assertFalse(Sig.verify(pub, "room|2", s))
        assertFalse(Sig.verify(Ecies.publicKey(priv()), "room|1", s))
        assertFalse(Sig.verify(pub, "room|1", s.copyOf(63)))
        assertFalse(Sig.verify(ByteArray(65), "room|1", s))
    }
}
