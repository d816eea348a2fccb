/*
 * Normalizes the typed id, sends room and channel ids to their own views, and validates a wallet
 * address before selecting it as the chat peer.
 */
package network.unicrium.meet.meet

import kotlinx.coroutines.flow.update

import network.unicrium.meet.crypto.WalletCrypto

suspend fun MeetEngine.openChat(peer: String) {
        val a = peer.trim().lowercase()
        // Room and channel ids go to their own views instead of
        // “invalid address”.
        when {
            // drop(2) strips a two-character prefix from the trimmed, lowercased id before it
            // reaches the view.
            Rooms.isRoom(a) -> return showRoom(a.drop(2))
            Channels.isChannel(a) -> return showChannel(a.drop(2))
        }
        if (!WalletCrypto.isAddress(a)) return log("Invalid address")
        if (a == me) return log("You cannot chat with yourself")
        _state.update { it.copy(chatPeer = a) }
        renderChat()
        markRead(a)              // opening a conversation = reading it
        // Only start a session when no open connection to this peer exists.
        if (chatConns[a]?.open != true) ensureChatSession(a)
    }
