/*
 * Runs the chat side of peer-to-peer calls. A chat session starts when one side sends an offer by
 * signaling and the other answers it. Queued messages are sent once a connection to the peer is
 * open. Pending offers are held per peer and are dropped after fifteen minutes if no connection
 * opens. When both sides offer at once, the comparison of addresses decides whose offer wins.
 * Incoming messages are stored and acknowledged, and each message's status moves only forward from
 * queued to sent, delivered and read.
 */
package network.unicrium.meet.meet

import android.content.Context
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.launch
import network.unicrium.meet.notify.CallNotifier
import network.unicrium.meet.store.ChatStore
import org.json.JSONObject
import org.webrtc.PeerConnection

class MeetEngine(private val ctx: Context) : PeerConn.Listener {

    private var notifier: CallNotifier? = null
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default)
    @Volatile private var inForeground = true
    private val _state = MutableStateFlow(UiState())
    val store: ChatStore = ChatStore(ctx)
    private val conns = HashMap<String, PeerConn>()                  // session -> conn

    // --- chat ---
    private val chatConns = HashMap<String, PeerConn>()              // peer -> open chat conn
    /**
     * An entry is removed by flushChat, by a failed offer, by an answer that wins a simultaneous
     * offer, or by the fifteen-minute timeout.
     */
    private val pendingChatOffers = HashMap<String, PeerConn>()      // peer -> chat session being opened
    @Volatile private var lastActivity = 0L

    /** Deliver one message over an open chat connection. */
    private suspend fun deliver(c: PeerConn, m: ChatStore.Msg) {
        // The status becomes sent only when the frame goes out; otherwise the stored status stays
        // as it was.
        if (sendFrame(c, Protocol.chat(m.id, m.ts, m.text))) {
            store.setStatus(m.id, "sent")
            renderChat()
        }
    }

    internal suspend fun ensureChatSession(peer: String) {
        val pend = pendingChatOffers[peer]
        // A new offer is skipped only if the pending one still has a live session and is under
        // fifteen minutes old.
        if (pend != null && conns.containsKey(pend.session)
            && System.currentTimeMillis() - pend.created < 15 * 60_000L) return // fresh
        // If the peer's key cannot be found, the method returns before any connection is created.
        try { pubkey(peer) } catch (e: Exception) { log(e.message ?: "not registered"); return }
        val s = newSession(); val c = newConn(s, peer, "chat")
        pendingChatOffers[peer] = c
        updateChatStatus()
        try {
            val offer = c.createOffer()
            sendSignal(peer, c.session, Protocol.offer("chat", offer))
            log("${short_(peer)}: chat connection requested.")
        } catch (e: Exception) {
            log("Could not open the chat connection: ${e.message}")
            pendingChatOffers.remove(peer); closeConn(c); return
        }
        scope.launch {
            // Drop the offer again if it never led to an open connection.
            delay(15 * 60_000L)
            // The identity check means a newer offer that has replaced this entry is not dropped
            // by an older timer.
            if (!c.open && pendingChatOffers[peer] === c) {
                pendingChatOffers.remove(peer)
                closeConn(c)
                updateChatStatus()
            }
        }
    }

    private suspend fun acceptChatOffer(from: String, session: String, sdp: JSONObject, ts: Long) {
        val existing = chatConns[from]
        if (existing?.open == true) {
            // A connected chat is kept unless the incoming offer is newer than the time the chat
            // opened.
            val cur = existing.pc.connectionState() === PeerConnection.PeerConnectionState.CONNECTED
            if (cur) {
                if (ts > existing.openedAt && existing.kind == "chat") closeConn(existing)
                else return
            } else if (existing.kind == "chat") {
                closeConn(existing)
            }
        }
        val pend = pendingChatOffers[from]
        // A simultaneous offer is any incoming offer stamped no more than 20 s before ours was
        // created. For example, ours was created at 100000 and the incoming one is at 85000; 85000
        // > 80000, so the offers count as simultaneous.
        if (pend != null && conns.containsKey(pend.session) && ts > pend.created - 20_000) {
            // Both sides offered at once: the lower address keeps its own offer.
            if (getMe() < from) return
            // The peer with the higher address drops its own pending offer and answers the
            // incoming one.
            closeConn(pend); pendingChatOffers.remove(from)
        }
        val c = newConn(session, from, "chat")
        try {
            val answer = c.createAnswer(sdp)
            sendSignal(from, session, Protocol.answer(answer))
        } catch (e: Exception) {
            log("Could not answer the chat: ${e.message}")
            closeConn(c)
        }
    }

    internal suspend fun flushChat(peer: String) {
        pendingChatOffers.remove(peer)
        val c = chatConns[peer] ?: return
        for (m in store.queued(getMe(), peer)) deliver(c, m)
        if (_state.value.chatPeer == peer) markRead(peer)
    }

    private suspend fun onChatMessage(c: PeerConn, m: JSONObject) {
        val id = m.optString("id"); val txt = m.optString("text", "")
        // Frames without an id or a text field are ignored.
        if (id.isEmpty() || !m.has("text")) return
        if (m.has("gid")) { onGroupChat(c, m); return }
        // A message whose id is already stored is dropped, so a resent frame is not stored twice.
        if (store.exists(id)) return
        // Text is cut to 4000 characters, and a missing timestamp falls back to the local clock.
        store.put(ChatStore.Msg(id, getMe(), c.peer, c.peer, "in", m.optLong("ts", System.currentTimeMillis()), "delivered", txt.take(4000)))
        sendFrame(c, Protocol.ack(id, "delivered"))
        lastActivity = System.currentTimeMillis()
        if (_state.value.chatPeer == c.peer && inForeground) markRead(c.peer)
        else {
            log("New message: ${short_(c.peer)}")
            notifier?.message(c.peer, displayName(c.peer), false)
        }
        renderChat()
        refreshConversations()
    }

    private fun onAck(c: PeerConn, a: JSONObject) {
        val id = a.optString("id"); val s = a.optString("s")
        val m = store.get(id) ?: return
        if (m.dir != "out" || m.peer != c.peer || store.isDeleted(m)) return
        // Unknown statuses rank 0. For example, a read ack for a delivered message (3 > 2) updates
        // it, while a late delivered ack after read is ignored.
        val rank = mapOf("queued" to 0, "sent" to 1, "delivered" to 2, "read" to 3)
        if ((rank[s] ?: 0) > (rank[m.status] ?: 0)) { store.setStatus(m.id, s); renderChat() }
    }

    internal suspend fun markRead(peer: String) {
        val c = chatConns[peer]
        for (m in store.conversation(getMe(), peer)) {
            if (m.dir != "in" || m.status == "read" || store.isDeleted(m)) continue
            store.setStatus(m.id, "read")
            // The local status changes even without an open connection, but the read ack is sent
            // only over an open one.
            if (c != null && c.open) sendFrame(c, Protocol.ack(m.id, "read"))
        }
        renderChat()
    }
}
