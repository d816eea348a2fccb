/*
 * Talks JSON-RPC to an Ethereum-style chain through Rpc, decoding hex quantities with hex. send
 * builds a fee-market transaction from nonce, estimateGas and fees, signs it with the key pair and
 * broadcasts it. waitReceipt then polls receipt until the transaction is mined or the time runs
 * out. sendLock and lastNonce are shared by all sends on one instance. The companion converts
 * between wei and decimal text at 18 decimal places.
 */
package network.unicrium.meet.chain

import java.io.IOException
import java.math.BigDecimal
import java.math.BigInteger
import java.math.RoundingMode
import org.json.JSONArray
import org.json.JSONObject
import org.web3j.crypto.Credentials
import org.web3j.crypto.ECKeyPair
import org.web3j.crypto.Keys
import org.web3j.crypto.RawTransaction
import org.web3j.crypto.TransactionEncoder
import org.web3j.utils.Numeric

class Eth(val rpc: Rpc = Rpc()) {

    fun balance(address: String): BigInteger =
        hex(rpc.string("eth_getBalance", address, "latest"))

    fun nonce(address: String): BigInteger =
        hex(rpc.string("eth_getTransactionCount", address, "latest"))

    fun blockNumber(): Long = hex(rpc.string("eth_blockNumber")).toLong()

    fun ethCall(to: String, data: String): String =
        rpc.string("eth_call", JSONObject().put("to", to).put("data", data), "latest")

    fun estimateGas(from: String, to: String?, value: BigInteger, data: String): BigInteger =
        hex(rpc.string("eth_estimateGas", JSONObject().apply {
            put("from", from)
            put("value", Numeric.toHexStringWithPrefix(value))
            put("data", data)
            if (to != null) put("to", to)
        }))

    /** (maxPriorityFeePerGas, maxFeePerGas). */
    fun fees(): Pair<BigInteger, BigInteger> {
        val tip = hex(rpc.string("eth_maxPriorityFeePerGas"))
        // One block is requested with no reward percentiles; the returned baseFeePerGas list has
        // one more entry than blocks, and its last entry is the next block's base fee.
        val feeHistory = rpc.call("eth_feeHistory", "0x1", "latest", JSONArray()) as JSONObject
        val base = feeHistory.getJSONArray("baseFeePerGas")
        // Example: base fee 10 gwei and tip 1 gwei give maxFee 21 gwei.
        val baseFee = hex(base.getString(base.length() - 1))
        // max fee is twice the latest base fee plus the tip.
        return tip to baseFee.shiftLeft(1).add(tip)
    }

    private val sendLock = Any()
    // The last nonce sent from here; the next one never goes backwards from it.
    private var lastNonce: BigInteger? = null

    /** Sign and broadcast. Sends are serialized and the nonce is tracked here so
     *  concurrent sends don't reuse a nonce. */
    fun send(
        keyPair: ECKeyPair,
        to: String?,
        value: BigInteger,
        data: String = "0x",
        gasLimit: BigInteger? = null,
    ): String = synchronized(sendLock) {
        val from = Keys.toChecksumAddress(Keys.getAddress(keyPair))
        val onChain = nonce(from)
        // The "latest" count omits pending transactions, so the local value wins when it is ahead.
        // With onChain 5, lastNonce 7 gives 8, while lastNonce 3 gives 5.
        val nonce = lastNonce?.let { if (it >= onChain) it + BigInteger.ONE else onChain } ?: onChain
        // Adds a 10% margin with integer division, so an estimate of 21000 becomes 23100.
        val gas = gasLimit
            ?: estimateGas(from, to, value, data).let { it + it / BigInteger.TEN }
        val (tip, maxFee) = fees()
        val raw = TransactionEncoder.signMessage(
            RawTransaction.createTransaction(CHAIN_ID, nonce, gas, to.orEmpty(), value, data, tip, maxFee),
            Credentials.create(keyPair),
        )
        val txHash = rpc.string("eth_sendRawTransaction", Numeric.toHexString(raw))
        // Recorded only after the broadcast returns, so a send that throws does not use up a
        // nonce.
        lastNonce = nonce
        txHash
    }

    fun receipt(hash: String): JSONObject? =
        rpc.call("eth_getTransactionReceipt", hash) as JSONObject?

    fun waitReceipt(hash: String, timeoutMs: Long = 90_000): JSONObject {
        val deadline = System.currentTimeMillis() + timeoutMs
        while (System.currentTimeMillis() < deadline) {
            // Errors from a single poll are ignored and retried every 1.5 s until the deadline.
            val receipt = runCatching { receipt(hash) }.getOrNull()
            if (receipt != null) {
                // Any status other than "0x1", including a missing one, is treated as a revert.
                if (receipt.optString("status") != "0x1")
                    throw IOException("The transaction was reverted on chain")
                return receipt
            }
            Thread.sleep(1_500)
        }
        throw IOException("Timed out waiting for confirmation")
    }

    companion object {
        const val CHAIN_ID = 592013L
        private val WEI = BigDecimal.TEN.pow(18)

        fun hex(s: String): BigInteger = Numeric.decodeQuantity(s)

        /**
         * Dividing by a power of ten always terminates, then the value is truncated. Example:
         * 1234567890000000000 wei gives 1.2345, and exactly 10^18 wei gives "1".
         */
        fun formatUnm(wei: BigInteger, decimals: Int = 4): String =
            BigDecimal(wei).divide(WEI).setScale(decimals, RoundingMode.DOWN)
                .stripTrailingZeros().toPlainString()

        fun parseUnm(text: String): BigInteger {
            // A comma is read as the decimal point, so "0,5" becomes 500000000000000000. Text that
            // doesn't parse throws NumberFormatException, and more than 18 fractional digits makes
            // toBigIntegerExact throw ArithmeticException.
            val parsed = BigDecimal(text.trim().replace(',', '.'))
            return parsed.multiply(WEI).toBigIntegerExact()
        }
    }
}
