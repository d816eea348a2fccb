/*
 * Tracks the one active call, the per-peer chat connections and the pending incoming invite, and
 * publishes everything the UI shows through one MutableStateFlow of UiState. Chat rendering reads
 * the store, then derives a status line from channel, room or direct-connection state.
 * refreshConversations merges stored message rows with room and channel rows into one sorted list.
 * acceptInvite takes the pending invite, silences any ring, and then either joins a group or
 * starts media and answers the offer.
 */
package network.unicrium.meet.meet

import android.app.Application
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import network.unicrium.meet.store.ChatStore
import org.json.JSONObject

class MeetEngine(private val app: Application) : PeerConn.Listener {

    private class Call(val conn: PeerConn, val peer: String, val session: String)
    /**
     * The single active one-to-one call; acceptInvite sets it once the connection exists.
     */
    private var call: Call? = null
    /**
     * Keyed by peer id; updateChatStatus reads each connection's open and sig flags from here.
     */
    private val chatConns = HashMap<String, PeerConn>()

    // incoming, not yet accepted
    private class Invite(
        val from: String, val session: String, val sdp: JSONObject,
        val gid: String?, val members: List<String>,
    )
    /**
     * Cleared at the start of acceptInvite, so a repeated accept returns early.
     */
    private var invite: Invite? = null

    // ── state ────────────────────────────────────────────────────────────
    enum class Screen { LOBBY, INCOMING, CALL, GROUP }

    /**
     * Every write goes through update with copy, so fields not named keep their current values.
     */
    private val _state = MutableStateFlow(UiState())

    private val store: ChatStore
    private val ring: RingMachine
    private var ringJob: Job? = null

    /**
     * Does nothing when no chat is open, and refreshes the status line after the messages so both
     * match.
     */
    private fun renderChat() {
        val peer = _state.value.chatPeer ?: return
        _state.update { it.copy(
            chatMessages = store.conversation(me, peer)) }
        updateChatStatus()
    }

    private fun updateChatStatus() {
        // Runs before the early return, so rooms refresh even when no chat is open.
        renderRooms()

        val peer = _state.value.chatPeer ?: return
        if (Channels.isChannel(peer)) {
            // drop(2) strips the two-character prefix, e.g. "c:abc" becomes "abc", matching the
            // "c:${ch.cid}" ids built in refreshConversations.
            val ch = channels.get(peer.drop(2)) ?: return
            val status = if (ch.mine)
                "${ch.readers.size} subscribers · ${channels.connectedReaders(ch.cid)} connected"
            else if (channels.online(ch)) "connected · posts verified by signature"
            else "offline/waiting for the owner or a mirror"
            _state.update { it.copy(chatStatus = status) }
            return
        }
        if (Rooms.isRoom(peer)) {
            val r = rooms.get(peer.drop(2)) ?: return
            val status = when (r.state) {
                "joined" -> "connected to ${rooms.online(r).size} of ${rooms.others(r).size} · end-to-end encrypted"
                "left" -> "you left this group"
                "removed" -> "you are no longer a member"
                else -> "invitation"
            }
            _state.update { it.copy(chatStatus = status) }
            return
        }
        // An open connection takes priority over a pending offer; open with sig false gives
        // "connected · end-to-end encrypted".
        val open = chatConns[peer]?.open == true
        val sig = chatConns[peer]?.sig == true
        val status = if (open) "connected · end-to-end encrypted" +
            (if (sig) " · calls leave no trace on chain" else "")
            else if (pendingChatOffers.containsKey(peer)) "offline/waiting · delivered when the other side opens Meet"
            else "offline"
        _state.update { it.copy(chatStatus = status) }
    }

    /** Recompute the conversation list from the store. */
    fun refreshConversations() = scope.launch {
        // me is lateinit, so nothing is listed until it has been set.
        if (!::me.isInitialized) return@launch
        val roomList = rooms.getAll().filter { !it.hidden }
        // Drops channel rows whose channel is gone and room rows with no visible room; the preview
        // adds "You: " before take(40), so the prefix counts toward the 40 characters.
        val rows = store.conversations(me)
            .filter { !(Channels.isChannel(it.first.peer) && channels.get(it.first.peer.drop(2)) == null) }
            .filter { !Rooms.isRoom(it.first.peer) || roomList.any { r -> "g:${r.st.gid}" == it.first.peer } }
            .map { (m, unread) ->
                ConversationRow(
                    m.peer,
                    ((if (m.dir == "out") "You: " else "") +
                        (if (store.isDeleted(m)) "This message was deleted"
                        else if (FileManager.isFile(m.text))
                            "📎 ${FileManager.meta(m.text).optString("name")}"
                        else Emotes.plain(m.text)).take(40)),
                    m.ts, unread)
            }
        // Invited rooms always get a row with unread 1; other rooms only when no message row
        // exists.
        val groups = roomList
            .filter { r -> r.state == "invited" || rows.none { it.peer == "g:${r.st.gid}" } }
            .map { r ->
            ConversationRow("g:${r.st.gid}",
                if (r.state == "invited") "Invitation · tap to answer" else "${r.st.members.size} members",
                r.st.ts, if (r.state == "invited") 1 else 0)
        }
        val chans = channels.getAll()
            .filter { ch -> rows.none { it.peer == "c:${ch.cid}" } }
            .map { ch ->
            ConversationRow("c:${ch.cid}",
                ch.st?.about?.take(40)?.ifEmpty { "Channel" } ?: "Waiting for the channel…",
                ch.st?.ts ?: ch.added, 0)
        }
        // distinctBy keeps the first row per peer, so group and channel rows win over store rows;
        // the result is then sorted newest first.
        val list = (groups + chans + rows)
            .distinctBy { it.peer }
            .sortedByDescending { it.ts }
        _state.update { it.copy(conversations = list) }
    }

    // ── calls ────────────────────────────────────────────────────────────
    fun startCall(peer: String) = scope.launch {
        // Calls are refused until the key is enabled.
        if (!CryptoManager.isEnabled(app)) {
            log("Enable your key first: sign in or restore your recovery phrase in the Unicrium app.")
            return@launch
        }
        placeCall(peer)
    }

    fun acceptInvite() = scope.launch {
        val inv = invite ?: return@launch
        invite = null
        // If a ring is active for this invite, silence it.
        val ringed = ring.accept(inv.session)
        if (ringed != null) {
            ringJob?.cancel()
            notifier?.ringStop()
            // If cancelled while waiting, show a missed-call banner.
            if (ring.lastEnd == RingMachine.End.CANCELLED || ring.lastEnd == RingMachine.End.MISSED)
                surfaceMissed(ringed.from, ringed.kind)
        }
        // Group invites take their own path only after the ring is handled.
        if (inv.gid != null) { acceptGroup(inv); return@launch }
        try {
            rtc.startMedia()
            val conn = newConn(inv.session, inv.from, "call", initiator = true)
            call = Call(conn, inv.from, inv.session)
            _state.update { it.copy(screen = Screen.CALL, peerId = inv.from,
                status = "Connecting…", remoteVideo = null, localVideo = rtc.localVideo,
                micOn = true, camOn = true) }
            // The answer is built from the invite's SDP after the screen switches to CALL, so
            // "Connecting…" shows during negotiation.
            val answer = conn.createAnswer(inv.sdp)
            sendSignal(inv.from, inv.session, Protocol.answer(answer))
        } catch (e: Exception) {
            // A failure in media, connection or answer ends the call.
            log("Could not accept: ${e.message}"); endCall(false)
        }
    }
}
