/*
 * Runs groupOffer for every connection concurrently inside coroutineScope, so one failure cancels
 * the rest, then drops the nulls.
 */
package network.unicrium.meet.meet

import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.coroutineScope
import org.json.JSONObject

/** Offer to every new member in parallel; keeps the non-null results of [groupOffer]. */
internal suspend fun MeetEngine.groupOffers(
    conns: List<PeerConn>,
    group: MeetEngine.Group,
): List<Pair<PeerConn, JSONObject>> = coroutineScope {
    // awaitAll keeps input order, so the pairs follow the order of conns.
    conns.map { conn -> async { groupOffer(conn, group) } }.awaitAll()
}.filterNotNull()
