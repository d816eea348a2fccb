/*
 * Sends a transfer signed by keyPair and returns its hash only after the receipt arrives.
 */
package network.unicrium.meet.meet

import java.math.BigInteger

/** Sends UnM to [to] and waits for the receipt; blocking, so run it on the IO pool. */
internal fun MeetEngine.sendUnmHash(to: String, wei: BigInteger): String {
    val hash = eth.send(keyPair, to, wei)
    eth.waitReceipt(hash)
    return hash
}
