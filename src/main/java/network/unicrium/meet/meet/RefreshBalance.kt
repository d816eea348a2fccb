/*
 * Reads this account's balance by its checksum address, formatted by Eth.formatUnm.
 */
package network.unicrium.meet.meet

import network.unicrium.meet.chain.Eth

suspend fun MeetEngine.fetchBalance(): String = Eth.formatUnm(eth.balance(meChecksum))
