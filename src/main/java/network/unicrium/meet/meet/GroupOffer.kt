/*
 * Builds a group offer carrying the group id, me and the member list, and returns it only when
 * carry does not take it.
 */
package network.unicrium.meet.meet

import org.json.JSONObject

/**
 * One new member's offer, with the member list it needs to adopt the
 * group.  Returns [conn] and the offer when [MeetEngine.carry] returns
 * false, else null.
 */
internal suspend fun MeetEngine.groupOffer(conn: PeerConn, group: MeetEngine.Group): Pair<PeerConn, JSONObject>? {
    val offer = Protocol.offer("group", conn.createOffer(),
        Protocol.group(group.gid, me, group.members))
    return if (carry(conn.peer, conn.session, offer)) null else conn to offer
}
