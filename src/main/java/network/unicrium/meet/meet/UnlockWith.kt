/*
 * Fills the engine's session state from a phrase in a fixed order: key pair and address, contract,
 * pq config and registry, encryption key, then ICE servers.
 */
package network.unicrium.meet.meet

import network.unicrium.meet.chain.MeetContract
import network.unicrium.meet.chain.PqRegistry
import network.unicrium.meet.crypto.MeetKeys
import network.unicrium.meet.crypto.WalletCrypto

/** Unlock with a recovery phrase: derives the wallet, then loads the contract, encryption key and ICE servers. */
fun MeetEngine.unlockWith(phrase: String) {
    keyPair = WalletCrypto.keyPair(phrase)
    meChecksum = WalletCrypto.address(keyPair)
    me = meChecksum.lowercase()
    contract = MeetContract(api.contractAddress(), eth)
    pq = api.pqConfig()
    // pqReg stays null when the API returns no pq config.
    pqReg = pq?.let { PqRegistry(it.registry, eth) }
    // Saved key version; if none, 1 when lastKey() exists in prefs, otherwise 0.
    val savedVersion = prefs.getInt("keyv:$me", if (prefs.contains(lastKey())) 1 else 0)
    // Needs contract already set, because it reads the on-chain pubkey.
    val (version, key) = MeetKeys.choose(keyPair, contract.pubkey(me), savedVersion)
    enc = key
    prefs.edit().putInt("keyv:$me", version).apply()
    ice = fetchIce()
}
