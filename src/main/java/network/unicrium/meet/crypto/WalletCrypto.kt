/*
 * Creates and checks BIP-39 mnemonics, derives the secp256k1 key pair at one fixed BIP-44 path,
 * and formats or checks Ethereum-style addresses. Phrases pass through normalize before validation
 * and seed derivation, so spacing and case never change the result. Addresses are checked against
 * a hex pattern and, when mixed-case, against the EIP-55 checksum.
 */
package network.unicrium.meet.crypto

import java.security.SecureRandom
import org.web3j.crypto.Bip32ECKeyPair
import org.web3j.crypto.ECKeyPair
import org.web3j.crypto.Keys
import org.web3j.crypto.MnemonicUtils
import org.web3j.crypto.Sign

/**
 * BIP-39 wallet crypto — mnemonic → secp256k1 key pair → Ethereum-style address.
 *
 * The derivation path is fixed: `m/44'/60'/0'/0/0`.
 */
object WalletCrypto {

    /** Ethereum BIP-44 path m/44'/60'/0'/0/0 (first three levels hardened). */
    private val PATH = intArrayOf(
        44 or Int.MIN_VALUE,
        60 or Int.MIN_VALUE,
        0 or Int.MIN_VALUE,
        0,
        0,
    )

    /**
     * 0x plus 40 hex digits, which is the 20-byte address length.
     */
    private val ADDRESS = Regex("^0x[0-9a-fA-F]{40}$")

    /** A fresh 12-word BIP-39 mnemonic from 128 bits of entropy. */
    fun newMnemonic(random: SecureRandom = SecureRandom()): String {
        // 16 bytes gives 128 entropy bits, plus 4 checksum bits makes 132 bits, which is 12 words
        // of 11 bits.
        val entropy = ByteArray(16).also(random::nextBytes)
        return MnemonicUtils.generateMnemonic(entropy)
    }

    /** Lowercase, trim, and collapse whitespace to single spaces. */
    fun normalize(phrase: String): String =
        phrase.trim().lowercase().replace(Regex("\\s+"), " ")

    /** Structurally valid BIP-39 phrase (supported length + valid checksum). */
    fun isValid(phrase: String): Boolean {
        val p = normalize(phrase)
        val words = p.split(" ")
        // 12 to 24 words in steps of 3 matches 128 to 256 entropy bits, and the checksum is
        // checked on the normalized text.
        return words.size in setOf(12, 15, 18, 21, 24) && MnemonicUtils.validateMnemonic(p)
    }

    /** Derive the secp256k1 key pair for a phrase at `m/44'/60'/0'/0/0`. */
    fun keyPair(phrase: String): ECKeyPair {
        // The passphrase is empty, so a given phrase always yields the same seed and therefore the
        // same key pair.
        val seed = MnemonicUtils.generateSeed(normalize(phrase), "") // 64-byte BIP-39 seed
        val master = Bip32ECKeyPair.generateKeyPair(seed)
        // Each PATH entry with bit 31 set is derived as a hardened child.
        return Bip32ECKeyPair.deriveKeyPair(master, PATH)
    }

    /** Whether a string is a well-formed `0x` Ethereum address (EIP-55 checksum enforced when mixed-case). */
    fun isAddress(a: String): Boolean {
        if (!ADDRESS.matches(a)) return false
        val hex = a.substring(2)
        // All-lowercase / all-uppercase are address forms that carry no checksum.
        if (hex == hex.lowercase() || hex == hex.uppercase()) return true
        // Recomputes the checksum casing and requires it to match the input exactly.
        return Keys.toChecksumAddress(a) == a // mixed case must match EIP-55
    }

    /** EIP-55 checksummed address for a key pair. */
    fun address(keyPair: ECKeyPair): String = Keys.toChecksumAddress(Keys.getAddress(keyPair))

    /** EIP-191 personal_sign recoverable signature (`r ‖ s ‖ v`). */
    fun signPersonal(message: ByteArray, keyPair: ECKeyPair): ByteArray {
        // The message gets the Ethereum signed-message prefix before hashing, and v carries the
        // recovery id.
        val sig = Sign.signPrefixedMessage(message, keyPair)
        return sig.r + sig.s + sig.v
    }
}
