/*
 * Publishes the enc public key through the contract and waits for the receipt.
 */
package network.unicrium.meet.meet

import org.json.JSONObject

internal suspend fun MeetEngine.registerKey(): JSONObject =
        eth.waitReceipt(contract.registerPubkey(keyPair, enc.publicKey))
