/*
 * Runs group calls over peer connections. When a member drops, the grid is re-laid out, and the
 * host re-broadcasts the roster. A member that receives a roster from the host offers mesh
 * connections to the other members, and those offers are signed, sealed and sent through the host.
 * The host forwards relay envelopes, still sealed, to the member they are addressed to. The
 * `group` field is the shared state: each method reads it once and returns early when no call is
 * active.
 */
package network.unicrium.meet.meet

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch
import network.unicrium.meet.crypto.Ecies
import network.unicrium.meet.crypto.MeetKeys
import network.unicrium.meet.crypto.Sig
import org.json.JSONObject
import org.webrtc.VideoTrack
import org.web3j.utils.Numeric

class MeetEngine(
    private val scope: CoroutineScope,
) : PeerConn.Listener {

    private val _log = MutableStateFlow<List<String>>(emptyList())
    val log: StateFlow<List<String>> = _log

    private val conns = HashMap<String, PeerConn>()

    // The current group call this device hosts or has joined (one at a time).
    private var group: Group? = null

    // Our encryption key; its private key signs the signals we relay.
    private lateinit var enc: MeetKeys.EncryptionKey

    /** State of a group call. */
    class Group(val gid: String, val host: String, val members: List<String>) {
        // peer → connection to that member.
        val conns = LinkedHashMap<String, PeerConn>()
        // peer → that member's video track.
        val videos = HashMap<String, VideoTrack>()
    }

    // A member's connection is gone: drop it from the group and re-layout the grid.
    // If nobody is left, leave the call; otherwise the host re-broadcasts the roster.
    private fun onGroupPeerGone(peer: String) {
        // Reading `group` into `g` once keeps every later step on this call, even if `group`
        // changes meanwhile.
        val g = group ?: return
        g.conns.remove(peer)
        g.videos.remove(peer)
        renderTiles()         // re-layout the grid the moment they drop
        if (g.conns.isEmpty()) {
            // Nobody left besides us: the call is over.
            log("Group call ended: nobody is left.")
            // The launched coroutine runs later, so it leaves only if `g` is still the current
            // call by then; a call started in between is left alone.
            scope.launch { if (group === g) leaveGroupNow(notify = false) }
            return
        }
        // Still a live group: the host re-broadcasts the roster so survivors
        //   learn who is still connected.
        if (isHost()) scope.launch { broadcastRoster() }
    }

    /** Send the current roster (us plus every open member) to every open member. */
    private suspend fun broadcastRoster() {
        val g = group ?: return
        // We come first, then the open members. If conns holds B (open) and C (closed), the roster
        // is [me, B].
        val ayl = listOf(getMe()) + g.conns.values.filter { it.open }.map { it.peer }
        // `toList()` iterates over a snapshot, so the map can change while `sendFrame` suspends
        // without breaking the loop. Closed connections get no roster.
        g.conns.values.toList().forEach { if (it.open) sendFrame(it, Protocol.roster(g.gid, ayl)) }
    }

    /** A roster from the host: offer a mesh connection to every listed member we know
     * but aren't connected to yet. A failed offer is logged and the rest go on. */
    private suspend fun onRoster(c: PeerConn, m: JSONObject) {
        val g = group ?: return
        // A roster for a different group id is ignored.
        if (m.optString("gid") != g.gid) return
        // Authenticate: only accept a roster from the host of the group we're in, never from
        // an arbitrary peer trying to get us to dial unknown sessions.
        if (c.peer != g.host) return
        val ayl = Protocol.stringList(m.optJSONArray("members"))
        for (peer in ayl) {
            // The host is skipped because the roster arrived over our connection to it.
            if (peer == getMe() || peer == g.host) continue
            if (g.conns.containsKey(peer)) continue                         // already connected
            if (peer !in g.members) continue                                // not a member we know
            // To avoid BOTH sides offering (glare), only the side with the lower address
            // initiates; the higher one waits for that offer.
            if (getMe() >= peer) continue
            // Catching per peer lets the other offers go ahead.
            try { meshOffer(peer) } catch (t: Throwable) { log("Mesh connection failed: ${t.message}") }
        }
    }

    // Open a mesh connection to one fellow member and send it our offer through the host relay.
    private suspend fun meshOffer(peer: String) {
        val g = group ?: return
        val session = newSession()
        val c = newConn(session, peer, "group", g.gid, media = true)
        // The connection is stored before the offer, so a later roster sees the peer as connected
        // and does not start a second offer.
        g.conns[peer] = c
        renderTiles()
        val sdp = c.createOffer()
        val out = JSONObject().put("t", "offer").put("gid", g.gid).put("session", c.session)
            .put("from", getMe()).put("to", peer).put("sdp", sdp)
        relaySignal(peer, out)
    }

    /** Sign [m] as us, seal it to [target]'s keys and send it inside a relay envelope
     * through the host. */
    private suspend fun relaySignal(target: String, m: JSONObject) {
        val g = group ?: return
        // The signature covers `relaySigText(m)` and is added before sealing, so only the target
        // sees it, after decryption.
        m.put(
            "sig",
            Numeric.toHexString(Sig.sign(enc.privateKey, Protocol.relaySigText(m))),
        )
        val tt = pubkey(target); val pq = sendPqKey(target); val plain = m.toString()
        val sealed = Numeric.toHexString(Ecies.seal(tt, pq, plain))
        // With no connection to the host, the signal is dropped without an error.
        val host = g.conns[g.host] ?: return
        sendFrame(host, Protocol.relay(target, sealed))
    }

    /** Host side: forward a sealed signal from one group member to another open member. */
    private suspend fun onRelay(c: PeerConn, m: JSONObject) {
        val g = group ?: return
        // Only a host accepts relays, and only over group connections.
        if (!isHost() || c.kind != "group") return                     // host-only, group-only
        val to = m.optString("to").lowercase()
        val target = g.conns[to] ?: return                              // only forward to a live group member
        if (!target.open) return
        // forward SEALED. Only the target can decrypt it.
        sendFrame(target, Protocol.relayed(c.peer, m.getString("c")))
    }

}
