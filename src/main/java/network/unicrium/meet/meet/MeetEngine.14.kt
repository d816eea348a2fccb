/*
 * Runs the group-call side of a call. startGroup cleans and checks the invitee addresses, looks up
 * each key, starts local media and opens one outgoing connection per invitee. It then builds all
 * offers at once and posts the invitations in a single batch. acceptGroup joins someone else's
 * group by answering the inviter's offer, and onGroupPeerOpen reacts as each connection opens. The
 * nullable call, group and invite fields hold the active session, and UI changes go out through
 * the shared _state flow.
 */
package network.unicrium.meet.meet

import java.util.Locale
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.update
import network.unicrium.meet.crypto.WalletCrypto
import org.json.JSONObject
import org.web3j.utils.Numeric
import org.webrtc.VideoTrack

/**
 * Orchestrates the Meet call lifecycle.
 */
class MeetEngine  : PeerConn.Listener {

    /**
     * conns is keyed by peer address and keeps insertion order, so tiles follow the order peers
     * were added; videos maps a peer to its remote track.
     */
    private class Group(val gid: String, val host: String, val members: List<String>) {
        val conns = LinkedHashMap<String, PeerConn>()
        val videos = HashMap<String, VideoTrack>()
    }

    enum class Screen { LOBBY, INCOMING, CALL, GROUP }

    // ---- peer connections ----------------------------------------------------------

    private var call: Call? = null
    private var group: Group? = null
    private var invite: Invite? = null

    /**
     * SupervisorJob keeps one failed launch from cancelling the others, and Dispatchers.Main runs
     * these coroutines on the main thread except inside withContext blocks.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main)
    internal val _state = MutableStateFlow(UiState())
    private val log: StateFlow<List<String>> = MutableStateFlow(emptyList())

    /**
     * gid is nullable, and acceptGroup dereferences it with !!, so a null gid throws there and
     * lands in that method's catch.
     */
    private class Invite(
        val from: String,
        val session: String,
        val sdp: JSONObject,
        val gid: String?,
        val members: List<String>,
    )

    fun startGroup(addresses: List<String>): Job = scope.launch {
        try {
            // A failed require throws an IllegalArgumentException; the catch below logs its
            // message and calls leaveGroupNow(false).
            require(call == null && group == null) { "You are already in a call" }
            // Example: [" 0xAB ", "0xab", me, ""] becomes ["0xab"] after trimming, lowercasing,
            // dropping blanks and self, then removing duplicates.
            val list = addresses
                .map { it.trim().lowercase(Locale.ROOT) }
                .filter { it.isNotEmpty() && it != me }
                .distinct()
            require(list.isNotEmpty()) { "Enter at least one address" }
            // Counting the host, a group holds at most six members.
            require(list.size <= 5) { "You can invite at most 5 people" }
            for (a in list) {
                require(WalletCrypto.isAddress(a)) { "Invalid address: $a" }
                // resolve each invitee's key before any media starts
                pubkey(a)
            }
            rtc.startMedia()
            // The host is listed first in the member list sent with every offer.
            val g = Group(newSession(), me, listOf(me) + list)
            group = g
            _state.update {
                it.copy(
                    screen = Screen.GROUP,
                    localVideo = rtc.localVideo,
                    micOn = true,
                    camOn = true,
                    tiles = emptyList(),
                )
            }
            // These three lists are filled in step, so the same index refers to one invitee across
            // all of them.
            val peers = ArrayList<String>()
            val sessions = ArrayList<ByteArray>()
            val payloads = ArrayList<ByteArray>()
            val conns = list.map { peer ->
                val c = newConn(newSession(), peer, "group", g.gid, true)
                g.conns[peer] = c
                c
            }
            renderTiles()
            // If any offer fails, coroutineScope cancels the other offers and rethrows, which
            // sends control to the catch and tears the group down.
            val left = coroutineScope {
                conns.map { c -> async { c to Protocol.offer(c.createOffer(), g.gid, g.members) } }.awaitAll()
            }
            for ((c, body) in left) {
                peers.add(c.peer)
                // The session id is held as a hex string and posted as raw bytes.
                sessions.add(Numeric.hexStringToByteArray(c.session))
                payloads.add(payload(c.peer, body))
            }
            if (peers.isNotEmpty()) {
                withContext(Dispatchers.IO) { postGroupInvites(peers, sessions, payloads) }
            }
            log("Group invitation sent (${list.size} people).")
        } catch (e: Exception) {
            log("Could not start the group: ${e.message}")
            leaveGroupNow(false)
        }
    }

    private suspend fun acceptGroup(inv: Invite) {
        try {
            rtc.startMedia()
            val g = Group(inv.gid!!, inv.from, inv.members)
            group = g
            _state.update {
                it.copy(
                    screen = Screen.GROUP,
                    localVideo = rtc.localVideo,
                    micOn = true,
                    camOn = true,
                    tiles = emptyList(),
                )
            }
            // Reusing the inviter's session id lets the answer match the connection that sent the
            // offer.
            val c = newConn(inv.session, inv.from, "group", g.gid, true)
            g.conns[inv.from] = c
            renderTiles()
            val answer = c.createAnswer(inv.sdp)
            sendSignal(inv.from, inv.session, Protocol.answer(answer))
        } catch (e: Exception) {
            log("Could not join the group: ${e.message}")
            leaveGroupNow(false)
        }
    }

    private fun isHost(): Boolean {
        val g = group ?: return false
        return g.host == me
    }

    internal suspend fun onGroupPeerOpen(c: PeerConn) {
        val g = group
        // Connections for another group, or arriving after the group has ended, are closed instead
        // of shown.
        if (g == null || c.gid != g.gid) {
            closeConn(c)
            return
        }
        renderTiles()
        // Only the member whose address equals host sends the roster.
        if (isHost()) broadcastRoster()
    }

}
