/*
 * Decodes the hex session into bytes and sends the payload with the engine's key pair through the
 * contract.
 */
package network.unicrium.meet.meet

import org.web3j.utils.Numeric

/**
 * Post one signal [p] to [to] for the hex-encoded [session] through the contract,
 * returning the contract's result.
 */
internal suspend fun MeetEngine.sendSignalTx(to: String, session: String, payload: ByteArray): String {
    return contract.send(keyPair, to, Numeric.hexStringToByteArray(session), payload)
}
