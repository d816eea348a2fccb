/*
 * Publishes the enc public key through the contract and waits for the receipt.
 */
package network.unicrium.meet.meet

import org.json.JSONObject

private suspend fun MeetEngine.register(): JSONObject =
        eth.waitReceipt(contract.registerPubkey(keyPair, enc.publicKey))
