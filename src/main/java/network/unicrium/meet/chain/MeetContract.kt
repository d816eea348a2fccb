/*
 * Binds one contract address to ABI-encoded reads and writes carried out through Eth. Reads encode
 * a function call, run it with ethCall and decode the result into the requested output types.
 * Callers then cast the decoded list by position. Writes encode a call with no outputs and send it
 * as a zero-value transaction signed by the given key. Both send paths attach a gas limit that
 * sendGas derives from the payload sizes.
 */
package network.unicrium.meet.chain

import java.math.BigInteger
import kotlin.math.max
import org.web3j.abi.FunctionEncoder
import org.web3j.abi.FunctionReturnDecoder
import org.web3j.abi.TypeReference
import org.web3j.abi.datatypes.Address
import org.web3j.abi.datatypes.DynamicArray
import org.web3j.abi.datatypes.DynamicBytes
import org.web3j.abi.datatypes.Function
import org.web3j.abi.datatypes.Type
import org.web3j.abi.datatypes.generated.Bytes32
import org.web3j.abi.datatypes.generated.Uint256
import org.web3j.crypto.ECKeyPair

/**
 * Generic read + write client bound to a Meet contract address.
 */
class MeetContract(val address: String, private val eth: Eth) {

    /**
     * The decoded list follows the order of outputs, and the positional casts in the public
     * readers depend on that order.
     */
    private fun read(name: String, inputs: List<Type<*>>, outputs: List<TypeReference<*>>): List<Type<*>> {
        val fn = Function(name, inputs, outputs)
        return FunctionReturnDecoder.decode(eth.ethCall(address, FunctionEncoder.encode(fn)), fn.outputParameters)
    }

    /**
     * The transaction value is always zero. gas stays null unless the caller supplies it, which
     * send and sendMany do and registerPubkey does not.
     */
    private fun write(kp: ECKeyPair, name: String, inputs: List<Type<*>>, gas: BigInteger? = null): String =
        eth.send(kp, address, BigInteger.ZERO, FunctionEncoder.encode(Function(name, inputs, emptyList())), gas)

    // --- reads -------------------------------------------------------------

    /** Returns the raw encoded pubkey bytes registered for `of`. */
    fun pubkey(of: String): ByteArray =
        (read("pubkeys", listOf(Address(of)), listOf(object : TypeReference<DynamicBytes>() {}))[0] as DynamicBytes).value

    fun inboxCount(of: String): Long =
        (read("inboxCount", listOf(Address(of)), listOf(object : TypeReference<Uint256>() {}))[0] as Uint256).value.toLong()

    /**
     * The output types are listed in the same order as the casts below: sender address, 32-byte
     * session, payload bytes, timestamp.
     */
    fun message(to: String, index: Long): Message {
        val out = read(
            "message",
            listOf(Address(to), Uint256(index)),
            listOf(
                object : TypeReference<Address>() {},
                object : TypeReference<Bytes32>() {},
                object : TypeReference<DynamicBytes>() {},
                object : TypeReference<Uint256>() {},
            )
        )
        return Message(
            from = (out[0] as Address).value,
            session = (out[1] as Bytes32).value,
            payload = (out[2] as DynamicBytes).value,
            timestamp = (out[3] as Uint256).value.toLong(),
        )
    }

    // --- writes ------------------------------------------------------------

    fun registerPubkey(kp: ECKeyPair, pubkey: ByteArray): String =
        write(kp, "registerPubkey", listOf(DynamicBytes(pubkey)))

    /**
     * session must be exactly 32 bytes, because Bytes32 rejects any other length.
     */
    fun send(kp: ECKeyPair, to: String, session: ByteArray, payload: ByteArray): String =
        write(kp, "send", listOf(Address(to), Bytes32(session), DynamicBytes(payload)), sendGas(listOf(payload)))

    /**
     * Recipients, sessions and payloads are encoded as three separate dynamic arrays in argument
     * order, and the gas limit covers every payload.
     */
    fun sendMany(kp: ECKeyPair, to: List<String>, sessions: List<ByteArray>, payloads: List<ByteArray>): String =
        write(
            kp, "sendMany",
            listOf(
                DynamicArray(Address::class.java, to.map { Address(it) }),
                DynamicArray(Bytes32::class.java, sessions.map { Bytes32(it) }),
                DynamicArray(DynamicBytes::class.java, payloads.map { DynamicBytes(it) }),
            ),
            sendGas(payloads)
        )

    class Message(val from: String, val session: ByteArray, val payload: ByteArray, val timestamp: Long)

    companion object {
        /** Default Meet contract address. */
        const val DEFAULT_ADDRESS = "0x97E38E995EA7e7b07620a5cde028278fB115Ec43"

        /**
         * Gas limit for a send: a fixed base plus, per payload, a fixed overhead and terms scaling
         * with its size in 32-byte words and in bytes.
         */
        fun sendGas(payloads: List<ByteArray>): BigInteger {
            // Fixed base charged once per transaction, however many payloads it carries.
            var g = 60_000L
            for (p in payloads) {
                // Rounds up to whole 32-byte words: 100 bytes gives (100+31)/32 = 4.
                val words = (p.size + 31) / 32
                g += 100_000
                g += words * 22_100L
                // This term shrinks as the payload grows and is clamped at zero from 384 words
                // (12,288 bytes) upward. An empty payload gets the full 384 × 5,000 = 1,920,000.
                g += max(0, 384 - words) * 5_000L
                g += p.size * 26L
            }
            // Worked example for one 100-byte payload: 60,000 + 100,000 + 4×22,100 + 380×5,000 +
            // 100×26 = 2,151,000.
            return BigInteger.valueOf(g)
        }
    }
}
