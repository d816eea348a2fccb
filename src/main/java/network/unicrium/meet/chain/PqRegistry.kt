/*
 * Binds the post-quantum key registry address to ABI-encoded reads and writes carried out through
 * Eth, in the same way as MeetContract. The registry keeps one bytes value per account, holding
 * that account's ML-KEM public key (1184 bytes). Its ABI as used here:
 *
 *   function keyOf(address who) external view returns (bytes)
 *   function register(bytes key) external        // sets the key for msg.sender
 *
 * keyOf turns an empty value into null. register sends a zero-value transaction signed by the
 * given key and returns its hash without waiting for the receipt.
 */
package network.unicrium.meet.chain

import java.math.BigInteger
import org.web3j.abi.FunctionEncoder
import org.web3j.abi.FunctionReturnDecoder
import org.web3j.abi.TypeReference
import org.web3j.abi.datatypes.Address
import org.web3j.abi.datatypes.DynamicBytes
import org.web3j.abi.datatypes.Function
import org.web3j.abi.datatypes.Type
import org.web3j.crypto.ECKeyPair

/**
 * Read + write client bound to a PQ registry contract [address].
 */
class PqRegistry(val address: String, private val eth: Eth) {

    private fun read(name: String, inputs: List<Type<*>>, outputs: List<TypeReference<*>>): List<Type<*>> {
        val fn = Function(name, inputs, outputs)
        return FunctionReturnDecoder.decode(eth.ethCall(address, FunctionEncoder.encode(fn)), fn.outputParameters)
    }

    /** The gas limit is left to Eth.send, which estimates it. */
    private fun write(kp: ECKeyPair, name: String, inputs: List<Type<*>>): String =
        eth.send(kp, address, BigInteger.ZERO, FunctionEncoder.encode(Function(name, inputs, emptyList())))

    /**
     * The key registered for [addr], or null when none is registered (an empty value, or an empty
     * reply such as from an address with no code). Callers check the size themselves.
     */
    fun keyOf(addr: String): ByteArray? {
        val out = read("keyOf", listOf(Address(addr)), listOf(object : TypeReference<DynamicBytes>() {}))
        val key = (out.firstOrNull() as DynamicBytes?)?.value
        return key?.takeIf { it.isNotEmpty() }
    }

    /** Registers [key] for the account of [kp]; returns the transaction hash. */
    fun register(kp: ECKeyPair, key: ByteArray): String =
        write(kp, "register", listOf(DynamicBytes(key)))
}
