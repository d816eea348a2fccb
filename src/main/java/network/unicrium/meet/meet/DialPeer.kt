/*
 * Dialing a peer delegates entirely to ensureChatSession for that peer.
 */
package network.unicrium.meet.meet

/** Dial a peer by ensuring a chat session with it. */
internal suspend fun MeetEngine.dialPeer(peer: String) {
    ensureChatSession(peer)
}
