/*
 * Keeps the meeting's UI state in a StateFlow of UiState that callers observe, and tracks at most
 * one live Group at a time. A group's ordered per-member PeerConns and remote video tracks are
 * turned into the tile list by renderTiles. leaveGroupNow clears the group before anything else,
 * can notify open peers, closes each conn, stops media and returns the screen to LOBBY.
 */
package network.unicrium.meet.meet

import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import org.json.JSONObject
import org.webrtc.VideoTrack

class MeetEngine : PeerConn.Listener {

    /**
     * Null means no group call is active; leaveGroupNow sets it back to null.
     */
    private var group: Group? = null
    private val _state = MutableStateFlow(UiState())
    val state: StateFlow<UiState> = _state.asStateFlow()
    private val conns = HashMap<String, PeerConn>()

    /** A read-only bot profile. */
    data class BotInfo(val name: String, val about: String, val commands: List<String>)

    // ---- screen state ----------------------------------------------------------

    enum class Screen { LOBBY, INCOMING, CALL, GROUP }

    /**
     * One live group call. [conns] are the per-member PeerConns; [videos] the
     * remote video track per member. [host] is the call originator.
     */
    private class Group(val gid: String, val host: String, val members: List<String>) {
        /**
         * A linked map keeps insertion order, so renderTiles shows tiles in the order members'
         * conns were added.
         */
        val conns = linkedMapOf<String, PeerConn>()
        val videos = HashMap<String, VideoTrack>()
    }

    /** A group room summary; [mine] = I'm a member. */
    data class RoomView(
        val gid: String,
        val name: String,
        val owner: String,
        val members: List<String>,
        val state: String,
        val mine: Boolean,
        val online: Set<String>,
    )

    /** A channel summary. */
    data class ChannelView(
        val cid: String,
        val name: String,
        val about: String,
        val owner: String,
        val mirrors: List<String>,
        val mine: Boolean,
        val link: String,
    )

    /** A 1:1 direct-message conversation summary. */
    data class ConversationRow(val peer: String, val preview: String, val ts: Long, val unread: Int)

    /** An open 1:1 call: its conn, peer and session. */
    private class Call(val conn: PeerConn, val peer: String, val session: String)

    /** An incoming call offer. */
    private class Invite(
        val from: String,
        val session: String,
        val sdp: JSONObject,
        val gid: String?,
        val members: List<String>,
    )

    /** Tear down all group state. With [notify], send `leave` to each open peer
     *  first and give the frames a moment to flush before closing; without it,
     *  skip the send but still tear our side down. */
    private suspend fun leaveGroupNow(notify: Boolean) {
        val g = group
        /**
         * Clearing the field before the suspending delay means any renderTiles run during the wait
         * already sees no group.
         */
        group = null
        if (g != null) {
            // Iterates a snapshot copy, so sending or closing cannot disturb iteration over the
            // live map.
            for (pc in g.conns.values.toList()) {
                if (notify && pc.open) sendFrame(pc, Protocol.leave(g.gid))
            }
            // Let the leave frames flush before closing.
            if (notify) delay(500)
            for (pc in g.conns.values.toList()) closeConn(pc)
        }
        /**
         * This and the following steps run even when no group existed, so the screen still returns
         * to LOBBY.
         */
        resetScreen()
        rtc.stopMedia()
        _state.update {
            it.copy(
                screen = Screen.LOBBY,
                groupName = null,
                tiles = emptyList(),
            )
        }
    }

    private fun renderTiles() {
        val g = group
        if (g == null) {
            _state.update { x ->
                x.copy(
                    tiles = emptyList()
                )
            }
            return
        }
        // For example, conns A (open) and B (not open) give tiles (A, A's video, "") and (B, B's
        // video or null, "connecting").
        val tiles = g.conns.values.map { pc ->
            Tile(pc.peer, g.videos[pc.peer], if (pc.open) "" else "connecting")
        }
        _state.update { x ->
            x.copy(
                tiles = tiles
            )
        }
    }

    /**
     * Splits on single spaces only, so "a  b" yields "a", an empty entry and "b".
     */
    fun mnemonicWords(phrase: String): List<String> = phrase.split(" ")
}
