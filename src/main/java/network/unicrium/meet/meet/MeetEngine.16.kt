/*
 * Handles meeting signalling and group chat over peer connections. A relayed group signal is
 * decrypted, checked against the group and verified by signature before its offer or answer is
 * applied. Chat text goes as frames over open connections and is saved in the chat store. After
 * each chat send or receive, the UI state's conversation is reloaded from the store.
 */
package network.unicrium.meet.meet

import android.app.Application
import java.util.Locale
import java.util.UUID
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import network.unicrium.meet.crypto.Ecies
import network.unicrium.meet.crypto.MeetKeys
import network.unicrium.meet.crypto.Sig
import network.unicrium.meet.store.ChatStore
import org.json.JSONObject
import org.web3j.utils.Numeric

class MeetEngine(private val app: Application) : PeerConn.Listener {

    /**
     * SupervisorJob keeps one failing launch from cancelling the others; Main.immediate skips
     * redispatch when already on the main thread.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate)

    private lateinit var me: String
    private val store = ChatStore.get(app)
    private lateinit var enc: MeetKeys.EncryptionKey

    /**
     * Keyed by session id, as the answer lookup in onRelayed shows.
     */
    val conns = HashMap<String, PeerConn>()

    class Group(val gid: String, val host: String, val members: List<String>) {
        // Insertion order is kept, so iteration follows the order peers were added.
        val conns = LinkedHashMap<String, PeerConn>()               // remote peer -> conn
        val videos = HashMap<String, org.webrtc.VideoTrack>()
    }

    var group: Group? = null
    private val _state = MutableStateFlow(UiState())

    private lateinit var log: StateFlow<List<String>>

    /** Handles a signal relayed by the group host: the decrypted inner message must name the
     * same sender as the relay, be addressed to us and this group, come from a group member,
     * and carry a valid signature of that member before its offer or answer is acted on. */
    private suspend fun onRelayed(c: PeerConn, m: JSONObject) {
        val g = group ?: return
        // Only relays arriving over the connection to the group host are accepted.
        if (c.peer != g.host) return
        // A decryption failure or non-JSON plaintext yields null, and the message is dropped
        // without a log.
        val inner = runCatching {
            JSONObject(Ecies.decrypt(enc.privateKey, Numeric.hexStringToByteArray(m.getString("c"))))
        }.getOrNull() ?: return
        val from = m.optString("from").lowercase(Locale.ROOT)
        // Comparison is case-insensitive, so "0xAB" and "0xab" match.
        if (inner.optString("from").lowercase(Locale.ROOT) != from) return
        if (inner.optString("to").lowercase(Locale.ROOT) != getMe()
            || inner.optString("gid") != g.gid
            || !g.members.contains(from)
        ) return
        // Any exception during key lookup or verification counts as an invalid signature.
        val valid = runCatching {
            Sig.verify(pubkey(from), Protocol.relaySigText(inner), Numeric.hexStringToByteArray(inner.getString("sig")))
        }.getOrDefault(false)
        if (!valid) {
            log("Ignored a group signal with an invalid signature.")
            return
        }
        when (inner.optString("t")) {
            "offer" -> {
                // A new offer from a member replaces any existing connection to that member,
                // closing the old one first.
                g.conns[from]?.let { closeConn(it) }
                val conn = newConn(inner.getString("session"), from, "group", g.gid, true)
                g.conns[from] = conn
                renderTiles()
                val answer = conn.createAnswer(inner.getJSONObject("sdp"))
                relaySignal(
                    from,
                    JSONObject().put("t", "answer").put("gid", g.gid)
                        .put("session", inner.getString("session")).put("from", getMe()).put("to", from)
                        .put("sdp", answer),
                )
            }
            "answer" -> {
                val conn = conns[inner.getString("session")]
                // Stray, mismatched or repeated answers are ignored unless this session's
                // connection is with that same peer and still holds a local offer.
                if (conn != null && conn.peer == from && conn.hasLocalOffer()) {
                    conn.setRemote(inner.getJSONObject("sdp"))
                }
            }
        }
    }

    fun sendGroupChat(text: String): Job = scope.launch {
        val g = group ?: return@launch
        // Text is trimmed and cut to 4000 characters; whitespace-only input sends nothing.
        val t = text.trim().take(4000); if (t.isEmpty()) return@launch
        val msg = ChatStore.Msg(
            UUID.randomUUID().toString(), getMe(), g.gid, getMe(), "out",
            System.currentTimeMillis(), "sent", t,
        )
        // The same filtered list is stored as recipients, so members whose connection is not open
        // are not recorded.
        val targets = g.conns.values.filter { it.open }
        for (conn in targets) sendFrame(conn, Protocol.chat(msg.id, msg.ts, t, g.gid))
        // Store what we sent, and who received it.
        store.put(msg)
        store.addRecipients(msg.id, targets.map { it.peer })
        _state.update { it.copy(conversation = store.conversation(getMe(), g.gid)) }
    }

    private fun onGroupChat(c: PeerConn, m: JSONObject) {
        val g = group ?: return
        if (m.optString("gid") != g.gid) return
        val id = m.getString("id")
        // A frame whose id is already stored is ignored, so resent messages are saved once.
        if (store.exists(id)) return                       // dedup
        store.put(ChatStore.Msg(
            id, getMe(), g.gid, c.peer, "in", m.optLong("ts", System.currentTimeMillis()),
            "read", m.getString("text").take(4000)))
        _state.update { it.copy(conversation = store.conversation(getMe(), g.gid)) }
    }

    fun leaveGroup(): Job = scope.launch { leaveGroupNow(notify = true) }

}
