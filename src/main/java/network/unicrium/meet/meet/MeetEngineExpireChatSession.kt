/*
 * After the wait, a session that opened or is no longer in conns is left alone; otherwise it is
 * closed and the chat status refreshed.
 */
package network.unicrium.meet.meet

import kotlinx.coroutines.delay

/**
 * A chat session that still has not opened after 15 minutes is closed and its pending
 * offer dropped.
 */
internal suspend fun MeetEngine.expireChatSession(c: PeerConn, peer: String) {
    delay(Protocol.CHAT_OFFER_TTL_MS)
    if (!c.open && conns.containsKey(c.session)) {
        closeConn(c)
        pendingChatOffers.remove(peer)
        updateChatStatus()
    }
}
