/*
 * Models the state of a call and chat screen as one immutable UiState snapshot, exposed as a
 * StateFlow. The Screen value picks the active view, and Tile entries fill the group-call grid.
 * MeetEngine also implements PeerConn.Listener.
 */
package network.unicrium.meet.meet

import kotlinx.coroutines.flow.StateFlow
import network.unicrium.meet.store.ChatStore
import org.webrtc.VideoTrack

class MeetEngine : PeerConn.Listener {
    /**
     * The read-only StateFlow lets observers read the state but not set it. Because every UiState
     * field is val, each change means publishing a whole new snapshot.
     */
    private val state: StateFlow<UiState>

    /**
     * LOBBY is the screen UiState starts on by default.
     */
    enum class Screen { LOBBY, INCOMING, CALL, GROUP }

    /** One video tile: the peer id, its video track (if any) and the label to show. */
    data class Tile(val peer: String, val track: VideoTrack?, val label: String)

    /**
     * The defaults describe a fresh lobby: balance shows an ellipsis, registered is null rather
     * than false, mic and camera start on, and all lists start empty.
     */
    data class UiState(
        val address: String = "",
        val balance: String = "…",
        val registered: Boolean? = null,
        val ready: Boolean = false,
        val busy: String? = null,
        val screen: Screen = Screen.LOBBY,
        val incomingFrom: String = "",
        val incomingLabel: String = "",
        val callPeer: String = "",
        val callStatus: String = "",
        val remoteVideo: VideoTrack? = null,
        val localVideo: VideoTrack? = null,
        val micOn: Boolean = true,
        val camOn: Boolean = true,
        // Chat: conversation list, the open thread, its messages and a status line.
        val conversations: List<ConversationRow> = emptyList(),
        val chatPeer: String? = null,
        val chatMessages: List<ChatStore.Msg> = emptyList(),
        val chatStatus: String = "",
        // Group-call grid tiles.
        val tiles: List<Tile> = emptyList(),
        // Group conversation messages.
        val groupMessages: List<ChatStore.Msg> = emptyList(),
        // Screen share: whether we are sharing, and who is sharing.
        val sharing: Boolean = false,
        val sharer: String? = null,
        // Missed-call badge: count and last entry.
        val missedCalls: Int = 0,
        val missedLast: String = "",
    )
}
