/*
 * MeetEngine turns WebRTC peer connection events into UI state, per-peer chat routing, call and
 * group teardown, and encrypted outgoing frames. Each listener callback launches a coroutine on
 * its own scope, so the work runs off the thread that made the callback. Every connection is
 * stored by session in conns. chatConns points each peer at one open chat or call conn, while call
 * and group hold the media conns. Teardown goes through dropConn and then closeConn, which removes
 * the session before anything else so that repeated teardowns stop early. Outgoing frames are
 * sealed to the peer's key in sendFrame.
 */
package network.unicrium.meet.meet

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import network.unicrium.meet.crypto.Ecies
import org.json.JSONObject
import org.web3j.utils.Numeric
import org.webrtc.PeerConnection
import org.webrtc.VideoTrack

class MeetEngine : PeerConn.Listener {

    /**
     * SupervisorJob keeps one failing coroutine from cancelling the scope and the other coroutines
     * running in it.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default)

    // ── observable UI state ────────────────────────────────────────────────
    internal val _state = MutableStateFlow(UiState())
    val state: StateFlow<UiState> = _state.asStateFlow()
    val log: StateFlow<List<String>> = MutableStateFlow<List<String>>(emptyList())

    val files = FileManager(this)

    /** Chat peers' data conns, by address. */
    internal val chatConns = HashMap<String, PeerConn>()
    /**
     * Entries are keyed by peer address. Removing one when that peer's conn closes triggers
     * updateSharer.
     */
    private val remoteShares = HashMap<String, Long>()

    /** One-to-one call: its conn, peer and session. */
    internal class Call(val conn: PeerConn, val peer: String, val session: String)

    /** Group media mesh: one [PeerConn] (kind "group") per member. */
    internal class Group(val gid: String, val host: String, val members: List<String>) {
        val conns = LinkedHashMap<String, PeerConn>() // peer → conn
        val videos = HashMap<String, VideoTrack>()    // peer → remote video track
    }

    /** Keyed by PeerConn.session. */
    internal val conns = HashMap<String, PeerConn>()
    internal var call: Call? = null
    internal var group: Group? = null

    internal fun closeConn(c: PeerConn) {
        // Removing the session first makes closeConn idempotent: a second call for the same conn
        // returns here before it touches files, chat slots or the group.
        if (conns.remove(c.session) == null) return
        files.onConnClosed(c)
        if (remoteShares.remove(c.peer) != null) updateSharer()
        // The identity check means a newer conn that already holds this peer's chat slot is left
        // in place.
        if (chatConns[c.peer] === c) {
            chatConns.remove(c.peer)
            restoreChat(c)
        }
        c.close()
        // Only the conn currently registered for this member of the group mesh reports the member
        // as gone. A stale group conn for the same peer does not.
        if (c.kind == "group" && group?.conns?.get(c.peer) === c)
            onGroupPeerGone(c.peer)
        updateChatStatus()
    }

    /** A chat peer's data conn is gone; another open one (if any) reclaims the slot. */
    private fun restoreChat(c: PeerConn) {
        // This takes the first other open conn of kind chat or call for the same peer. If there is
        // none, the peer's chat slot stays empty.
        val other = conns.values.firstOrNull {
            it !== c && it.peer == c.peer && it.open &&
                    (it.kind == "chat" || it.kind == "call")
        }
        if (other != null) chatConns[c.peer] = other
    }

    // ── PeerConn.Listener ──────────────────────────────────────────────────

    override fun onOpen(c: PeerConn) {
        scope.launch { onOpenPeer(c) }
    }

    override fun onClose(c: PeerConn) {
        scope.launch {
            files.onConnClosed(c)
            if (chatConns[c.peer] === c) {
                chatConns.remove(c.peer)
                restoreChat(c)
            }
            updateChatStatus()
            // Short grace period before the conn is dropped.
            if (c.kind != "group" && call?.conn !== c) return@launch
            delay(1_500)
            dropConn(c, "the other side left")
        }
    }

    private suspend fun dropConn(c: PeerConn, why: String) {
        // After the delay, the conn may already have been closed or replaced, so dropConn does
        // nothing in that case.
        if (conns[c.session] !== c) return  // already cleaned up
        val cl = call
        // The active call's conn is torn down through endCall(notify = true) rather than through
        // closeConn.
        if (cl?.conn === c) { log("Call ended: $why."); endCall(notify = true); return }
        if (c.kind == "group") log("${nameOf(c.peer)} dropped out of the group: $why.")
        closeConn(c)
    }

    override fun onMessage(c: PeerConn, text: String) {
        scope.launch { onFrame(c, text) }
    }

    override fun onBinary(c: PeerConn, bytes: ByteArray) {
        scope.launch { files.onChunk(c, bytes) }
    }

    override fun onRemoteVideo(c: PeerConn, track: VideoTrack) {
        scope.launch {
            when {
                // Video from the call conn becomes remoteVideo. Video from a group conn is stored
                // per peer and the tiles are redrawn. Tracks from any other conn are ignored.
                call?.conn === c -> _state.update {
                    it.copy(
                        remoteVideo = track
                    )
                }
                c.kind == "group" -> group?.let {
                    it.videos[c.peer] = track
                    renderTiles()
                }
            }
        }
    }

    override fun onState(c: PeerConn, state: PeerConnection.PeerConnectionState) {
        scope.launch {
            if (call?.conn === c) {
                val text = when (state) {
                    PeerConnection.PeerConnectionState.CONNECTING -> "Connecting…"
                    PeerConnection.PeerConnectionState.CONNECTED -> "Connected"
                    PeerConnection.PeerConnectionState.DISCONNECTED -> "Connection lost"
                    PeerConnection.PeerConnectionState.FAILED -> "Failed"
                    PeerConnection.PeerConnectionState.CLOSED -> "Closed"
                    else -> state.name
                }
                _state.update { it.copy(callStatus = text) }
            }
            if (state == PeerConnection.PeerConnectionState.FAILED ||
                state == PeerConnection.PeerConnectionState.DISCONNECTED
            ) {
                // Give the connection time to recover; drop it only if it is
                // still the same conn in the same state afterwards.
                val grace = if (state == PeerConnection.PeerConnectionState.FAILED) 5_000L else 20_000L
                // A FAILED conn waits 5 s and a DISCONNECTED conn waits 20 s. For example, a conn
                // that goes DISCONNECTED and is CONNECTED again 10 s later is kept.
                delay(grace)
                // Both checks must still hold: the same conn object is registered and it is in the
                // same state as before the wait.
                if (conns[c.session] !== c || c.pc.connectionState() != state) return@launch
                dropConn(c, "connection lost")
            }
        }
    }

    // ── data frames ────────────────────────────────────────────────────────

    /** Every PeerConn frame is ENCRYPTED: {t:"enc", c:hex(ECIES)} sealed to the
     *  recipient's public key; transports see only {t:"enc"} blobs. */
    internal suspend fun sendFrame(c: PeerConn, inner: JSONObject): Boolean {
        if (!c.open) return false
        val pk = pubkey(c.peer)
        // PQ-hybrid unless the conn is known not to be PQ; unknown (null) still attempts.
        val pq = if (c.pq == false) null else sendPqKey(c.peer)
        val blob = Numeric.toHexString(Ecies.seal(pk, pq, inner.toString()))
        // Returns what c.send reports. The result is false without sending when the conn was not
        // open.
        return c.send(JSONObject().put("t", "enc").put("c", blob).toString())
    }
}
