/*
 * Parses and checks the amount and the address, runs the blocking send on the IO dispatcher, then
 * logs, refreshes the balance and calls done with null. A cancelled caller is not called back.
 */
package network.unicrium.meet.meet

import java.math.BigInteger
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import network.unicrium.meet.chain.Eth
import network.unicrium.meet.crypto.WalletCrypto

/** Send UnM; reports the error message to [done], or null on success. */
internal suspend fun MeetEngine.sendUnmTransfer(amount: String, to: String, done: (String?) -> Unit) {
    try {
        val wei = Eth.parseUnm(amount)
        // A zero or negative amount fails here, and the catch passes its message to done.
        require(wei > BigInteger.ZERO) { "Invalid amount" }
        require(WalletCrypto.isAddress(to)) { "Invalid address" }
        val hash = withContext(Dispatchers.IO) { sendUnmHash(to, wei) }
        log("Sent: ${hash.take(12)}…")
        refreshBalance()
        done(null)
    } catch (e: CancellationException) {
        // A cancelled caller is told nothing: the transfer may have gone out all the same.
        throw e
    } catch (e: Exception) {
        log("Could not send: ${e.message}")
        done(e.message)
    }
}
