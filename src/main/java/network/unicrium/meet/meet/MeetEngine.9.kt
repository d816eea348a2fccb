/*
 * Deletes messages locally or for all recipients, sends stored pending deletes, and tracks which
 * chat is open and sends into it. Messages are read and wiped through the store. Room and channel
 * peers are handed to rooms and channels. 1:1 peers get frames on open connections, or a chat
 * session is started for them. UI state lives in _state, and sendChat depends on the chatPeer that
 * openChat sets there. deleteForAll records pending deletes per recipient, and flushDeletes later
 * reads them back for one peer.
 */
package network.unicrium.meet.meet

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import network.unicrium.meet.store.ChatStore
import org.json.JSONObject
import java.util.UUID

// This file holds one section of the MeetEngine class: message deletion, flushing queued deletes,
// and opening, closing and sending in a chat. The section also declares the engine's fields.
// Members used here but declared in other sections of the class:
//   fun getMe(): String
//   fun getRooms(): Rooms
//   fun getChannels(): Channels
//   suspend fun sendFrame(c: PeerConn, inner: JSONObject): Boolean
//   private fun idList(m: JSONObject): List<String>
//   suspend fun wipe(m: ChatStore.Msg, kind: String)
//   private suspend fun deliver(c: PeerConn, m: ChatStore.Msg)
//   suspend fun ensureChatSession(peer: String)
//   fun renderChat()
//   fun refreshConversations(): Job
//   class UiState
class MeetEngine : PeerConn.Listener {

    var me: String
    private val scope: CoroutineScope
    internal val _state: MutableStateFlow<UiState>
    internal val store: ChatStore
    val rooms: Rooms
    val channels: Channels
    internal val conns: HashMap<String, PeerConn>
    /**
     * conns is searched by each connection's peer in deleteForAll, while this map is looked up by
     * peer key in sendChat.
     */
    internal val chatConns: HashMap<String, PeerConn>

    // ────────────────────────── Public API ──────────────────────────

    /** Delete one message here only. */
    fun deleteForMe(id: String): Job = scope.launch {
        val m = store.get(id) ?: return@launch
        wipe(m, "gone")   // only removed here, nobody else is told
    }

    /** Delete one here + instruct every recipient it reached to delete theirs too. Rooms and
     *  channels hand this to their own handling. Recipients that aren't connected right now keep
     *  a pending delete and get a chat session started. */
    fun deleteForAll(id: String): Job = scope.launch {
        val m = store.get(id) ?: return@launch
        // drop(2) strips the first two characters of the peer before handing off to rooms or
        // channels.
        if (Rooms.isRoom(m.peer)) { rooms.deleteForAll(m.peer.drop(2), id); return@launch }
        if (Channels.isChannel(m.peer)) { channels.deleteForAll(m.peer.drop(2), id); return@launch }
        // Only this user's outgoing messages that are not yet deleted continue. The fallback below
        // targets m.peer only when it is exactly 42 characters long.
        if (m.dir != "out" || store.isDeleted(m)) return@launch
        // Recipients we actually delivered to; if none yet (still queued), nobody has it.
        val targets = if (m.status == "queued") emptyList()
                      else store.recipients(id).ifEmpty { if (m.peer.length == 42) listOf(m.peer) else emptyList() }
        wipe(m, "deleted")
        // The pending delete is recorded for every target, whether or not it is connected right
        // now.
        store.addPendingDelete(me, id, targets)   // pend for the recipients
        val open = conns.values.filter { it.open && it.peer in targets }
        open.forEach { sendFrame(it, Protocol.del(listOf(id))) }
        // For example, with targets [A, B] and only A open, A gets a del frame and B gets a chat
        // session started.
        targets.filterNot { t -> open.any { it.peer == t } }.forEach { ensureChatSession(it) }
    }

    /** Send every pending delete for [c]'s peer, in batches of 50 ids. */
    internal suspend fun flushDeletes(c: PeerConn) {
        // 120 pending ids go out as frames of 50, 50 and 20, and an empty list sends nothing.
        for (batch in store.pendingDeletes(me, c.peer).chunked(50))
            sendFrame(c, Protocol.del(batch))
    }

    /** Execute incoming delete instructions — only from the peer who originally sent them. */
    private suspend fun onDelete(c: PeerConn, inner: JSONObject) {
        val ids = idList(inner)
        for (id in ids) {
            val m = store.get(id) ?: continue
            // An id is wiped only if the message is this user's, is a 1:1 incoming message sent by
            // c.peer (the sender is lowercased, c.peer is not), and is not already deleted.
            // Unknown ids are skipped.
            if (m.owner == me && !Rooms.isRoom(m.peer) && !Channels.isChannel(m.peer) && m.dir == "in" && m.from.lowercase() == c.peer && !store.isDeleted(m))
                wipe(m, "deleted")
        }
        // Always acknowledge the received ids.
        sendFrame(c, Protocol.delAck(ids))
    }

    /** Enter the chat with [peer]. */
    fun openChat(peer: String): Job = scope.launch {
        // chatPeer is set before renderChat is called.
        _state.update { it.copy(chatPeer = peer) }
        renderChat()
    }

    /** Leave an in-chat session, return to the conversation list. */
    fun closeChat(): Job = scope.launch {
        // The peer and the chat list are cleared together.
        _state.update { it.copy(chatPeer = null, chat = emptyList()) }
        refreshConversations()
    }

    /** Send [text] (trimmed, at most 4000 chars) to the open chat. 1:1 messages are stored as
     *  queued first, then delivered if a session is open, else a session is started. */
    fun sendChat(text: String): Job = scope.launch {
        val peer = _state.value.chatPeer ?: return@launch
        // Trimming comes first, so "  hi  " becomes "hi". A 5000-character body keeps its first
        // 4000, and input that is only whitespace stops at the next check.
        val body = text.trim().take(4000)
        if (body.isEmpty()) return@launch
        if (Rooms.isRoom(peer)) { rooms.send(peer.drop(2), body); return@launch }
        if (Channels.isChannel(peer)) { channels.post(peer.drop(2), body); return@launch }
        val m = ChatStore.Msg(UUID.randomUUID().toString(), me, peer, me, "out", System.currentTimeMillis(), "queued", body)
        // The message is stored as queued before any network step, so renderChat can show it even
        // while no session is open.
        store.put(m)
        renderChat()
        val c = chatConns[peer]
        // A connection from chatConns is used only if it is open. Otherwise a session is started
        // for the peer.
        if (c != null && c.open) deliver(c, m) else ensureChatSession(peer)
    }
}
