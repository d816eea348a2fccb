/*
 * Registers this engine's key bytes in the PQ registry and waits for the receipt.
 */
package network.unicrium.meet.meet

import network.unicrium.meet.chain.PqRegistry

import org.json.JSONObject

internal suspend fun MeetEngine.registerPqKey(registry: PqRegistry, mine: ByteArray): JSONObject =
        eth.waitReceipt(registry.register(keyPair, mine))
