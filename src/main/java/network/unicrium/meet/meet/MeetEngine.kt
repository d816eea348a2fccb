/*
 * Runs the chat engine behind Meet for rooms and broadcast channels. Each public action runs
 * through roomAction on the engine's own background scope and returns its Job. It clears
 * roomError, calls Rooms or Channels, then switches to or closes the chat. renderRooms turns both
 * collections into view maps on StateFlows for the UI, and does nothing until me is set.
 * checkSubscribe turns subscribe input into an onion or handle pair.
 */
package network.unicrium.meet.meet

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

/**
 * Hosts Meet's chat: groups ([rooms]) and broadcast channels ([channels]).
 * UI observes [state] (chat) and [roomViews] (room list).
 */
class MeetEngine(
    private val db: Database,
    private val directory: Directory,
    private val group: Group = Group.DEFAULT,
    private val mailbox: MailboxTransport? = null,
) : PeerConn.Listener {

    /**
     * Stays null until set inside this class; renderRooms publishes nothing while it is null and
     * compares it with each room owner to fill iAmOwner.
     */
    var me: String? = null
        private set
    /**
     * With SupervisorJob, one failed action's coroutine ends without cancelling the others
     * launched here; all of them run on Dispatchers.Default rather than the UI thread.
     */
    private val scope: CoroutineScope = CoroutineScope(SupervisorJob() + Dispatchers.Default)
    private val _state = MutableStateFlow(UiState())
    val state: StateFlow<UiState> = _state

    // ── Rooms / channels ─────────────────────────────────────────────────────
    val rooms: Rooms = Rooms(routing.address(), content, db)
    /**
     * Keyed by gid; renderRooms rebuilds it in full and leaves out rooms marked hidden.
     */
    private val _rooms = MutableStateFlow<Map<String, RoomView>>(emptyMap())
    val roomViews: StateFlow<Map<String, RoomView>> = _rooms
    /** Last room-op failure; null = clear. */
    val roomError = MutableStateFlow<String?>(null)

    /** Create a room with [members] and switch to it. */
    fun createRoom(name: String, members: List<String>): Job = roomAction {
        // The gid comes from the created room's state, since the caller only supplies a name and
        // members.
        val room = rooms.create(name, members)
        showRoom(room.st.gid)
    }

    /** Edit a room's name/members. */
    fun editRoom(gid: String, name: String, members: List<String>): Job = roomAction { rooms.edit(gid, name, members) }

    /** Join a room and show it. */
    fun joinRoom(gid: String): Job = roomAction { rooms.join(gid); showRoom(gid) }

    /** Leave a room and close its chat. */
    fun leaveRoom(gid: String): Job = roomAction { rooms.leave(gid); closeChat() }

    // ── Public broadcast channels ────────────────────────────────────────────
    val channels: Channels = Channels(routing.address(), content, db, group)
    /**
     * Keyed by cid and rebuilt together with the room map in renderRooms; no channel is filtered
     * out.
     */
    private val _channels = MutableStateFlow<Map<String, ChannelView>>(emptyMap())

    /** Create a broadcast channel and switch to it. */
    fun createChannel(name: String, about: String, mirrors: List<String>): Job = roomAction {
        val ch = channels.create(name, about, mirrors)
        showChannel(ch.cid)
    }

    /** Edit a channel's info. */
    fun editChannel(cid: String, name: String, about: String, mirrors: List<String>): Job =
        roomAction { channels.edit(cid, name, about, mirrors) }

    /** Subscribe by a tuly:// link or a bare directory handle. */
    fun subscribe(link: String): Job = roomAction {
        // A null result means the input could not be parsed; otherwise the pair is destructured,
        // and checkSubscribe fills at most one of its two fields.
        checkSubscribe(link)?.let { (onion, handle) ->
            val cid = when {
                onion != null -> channels.subscribe(onion)
                handle != null -> channels.subscribeHandle(handle)
                else -> null
            }
            // If neither field was set, nothing is shown and no error is reported.
            if (cid != null) showChannel(cid)
        } ?: run {
            // roomAction cleared roomError before this block, so this message is the only error
            // left after the call.
            roomError.value = "Invalid subscribe link."
        }
    }

    /** Unsubscribe from a channel and close its chat. */
    fun unsubscribe(cid: String): Job = roomAction { closeChat(); channels.unsubscribe(cid) }

    /** Open a channel's chat, mark it read and connect to it. */
    private suspend fun showChannel(cid: String) {
        // The "c:" prefix keeps channel chats apart from other peers: cid abc becomes peer
        // "c:abc", and markRead gets the same key.
        _state.update { it.copy(error = null, peer = "c:$cid") }
        renderChat()
        markRead("c:$cid")
        channels.connect(cid)
    }

    // ── Display views ──
    private fun renderRooms() {
        if (me == null) return
        _rooms.value = rooms.all.filter { !it.hidden }.associate { r ->
            r.st.gid to RoomView(
                gid = r.st.gid, name = r.st.name, owner = r.st.owner, members = r.st.members,
                state = r.state, iAmOwner = r.st.owner == me, onlineMembers = rooms.online(r).toSet(),
            )
        }
        // Channels whose st is still null get a view anyway, named "Channel" with an empty about
        // and no mirrors.
        _channels.value = channels.all.associate { c ->
            c.cid to ChannelView(
                cid = c.cid, name = c.st?.name ?: "Channel", about = c.st?.about ?: "",
                owner = c.owner, mirrors = c.st?.mirrors ?: emptyList(),
                mine = c.mine, link = Channels.link(c),
            )
        }
    }

    /**
     * Clearing first means an error from an earlier action does not stay on screen once a new
     * action starts.
     */
    private fun roomAction(block: suspend () -> Unit): Job = scope.launch { roomError.value = null; block() }
}

/** Parse a channel subscribe pointer: a tuly:// link or a directory handle. Returns
 *  (onion, handle) for the caller's subscribe, or null when the pointer is invalid. */
internal fun checkSubscribe(link: String): Pair<String?, String?>? =
    try {
        // Trimming first means surrounding whitespace cannot defeat the prefix check or the
        // parsers.
        val l = link.trim()
        when {
            l.startsWith("tuly://", ignoreCase = true) ->
                SubAddr.of(l)?.let { s -> { onion: String?, handle: String? -> Pair(s.onion, null) } }
            else -> Addr.pubOf(l).let { h -> { _: String?, handle: String? -> Pair(null, h) } }
        }?.invoke(null, null)
    } catch (_: IllegalArgumentException) {
        // Rejections raised as IllegalArgumentException count as an invalid pointer; other
        // exception types propagate.
        null
    }
