/*
 * Forwards each Channels.Host call to the engine. Signing, verification and transport go to the
 * room host, persistence goes to the chat store scoped to the local identity, and change notices
 * go to the engine's notifier and render methods. On read, a stored message becomes a
 * Rooms.RoomMsg joined with its separately stored signature and deletion state; on write, it is
 * split back into a message row plus signature.
 */
package network.unicrium.meet.meet

import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import network.unicrium.meet.store.ChatStore
import org.json.JSONObject

/**
 * Channels.Host backed by the engine's room transport and chat store; channel
 * conversations are stored under the peer key "c:<cid>".
 */
class MeetEngineChannelHost(private val engine: MeetEngine) : Channels.Host {

    override val me: String
        get() = engine.me

    override fun sign(text: String): String = engine.roomHost.sign(text)

    override suspend fun verify(addr: String, text: String, sig: String): Boolean {
        return engine.roomHost.verify(addr, text, sig)
    }

    /**
     * The returned key is discarded; only the lookup itself is performed.
     */
    override suspend fun requireRegistered(addr: String) {
        engine.pubkey(addr)
    }

    override fun isOpen(peer: String): Boolean = engine.roomHost.isOpen(peer)

    override suspend fun send(peer: String, frame: JSONObject) {
        engine.roomHost.send(peer, frame)
    }

    override suspend fun dial(peer: String) {
        engine.roomHost.dial(peer)
    }

    /**
     * Returns at once; the 12-second wait runs on the engine's scope. With an empty unless list
     * nothing blocks dialing, so all peers get a chat session.
     */
    override fun dialLater(peers: List<String>, unless: List<String>) {
        engine.scope.launch {
            delay(12_000)
            // skip dialing if any of `unless` is already open
            if (unless.any { isOpen(it) }) return@launch
            peers.forEach { engine.ensureChatSession(it) }
        }
    }

    override fun save(cid: String, json: String) {
        engine.store.saveRoom(me, "c:$cid", json)
    }

    override fun delete(cid: String) {
        engine.store.deleteRoom(me, "c:$cid")
    }

    override fun load(): List<String> = engine.store.rooms(me).filter {
        // keep only rows that parse as JSON and carry a cid
        runCatching { JSONObject(it).has("cid") }.getOrDefault(false)
    }

    /**
     * A missing signature pair leaves both signature fields null.
     */
    private fun map(m: ChatStore.Msg): Rooms.RoomMsg {
        val s = engine.store.roomSig(m.id)
        return Rooms.RoomMsg(m.id, m.from, m.ts, m.text, s?.first, s?.second, engine.store.isDeleted(m))
    }

    override fun messages(cid: String): List<Rooms.RoomMsg> =
        engine.store.roomMessages(me, "c:$cid").map { map(it) }

    /**
     * Yields null when the id exists but belongs to another owner or conversation.
     */
    override fun message(cid: String, id: String): Rooms.RoomMsg? =
        engine.store.get(id)?.takeIf { it.owner == me && it.peer == "c:$cid" }?.let { map(it) }

    override fun idKnown(id: String) = engine.store.exists(id)

    /**
     * Direction and status come from the sender: m.from == me gives "out"/"sent", anyone else
     * gives "in"/"delivered".
     */
    override fun store(cid: String, m: Rooms.RoomMsg) {
        val out = m.from == me
        engine.store.put(ChatStore.Msg(m.id, me, "c:$cid", m.from,
            if (out) "out" else "in", m.ts, if (out) "sent" else "delivered", m.text))
        m.sig?.let { engine.store.setRoomSig(m.id, it) }
    }

    override suspend fun markDeleted(cid: String, id: String, del: String) {
        // Unknown ids are ignored; a message already "gone" stays "gone", any other becomes
        // "deleted".
        val msg = engine.store.get(id) ?: return
        engine.store.setRoomDel(id, del)
        engine.wipe(msg, if (msg.status != "gone") "deleted" else "gone")
    }

    override fun storeTombstone(cid: String, owner: String, id: String, ts: Long,
                                del: String) {
        // The placeholder is always stored as incoming with empty text, whoever the owner is.
        engine.store.put(ChatStore.Msg(id, me, "c:$cid", owner, "in", ts,
            "gone", ""))
        engine.store.setRoomDel(id, del)
    }

    override suspend fun wipe(cid: String) {
        engine.store.dropConversation(me, "c:$cid")
    }

    override fun changed(cid: String, incoming: Boolean, note: String?) {
        note?.let { engine.log(it) }
        // Being read requires both showing this channel and being in the foreground; otherwise
        // only incoming changes notify, titled "Channel" when the channel or its name is missing.
        val viewing = engine._state.value.chatPeer == "c:$cid" && engine.inForeground
        if (viewing) engine.scope.launch { engine.markRead("c:$cid") }
        else if (incoming) engine.notifier?.message("c:$cid", engine.channels.get(cid)?.st?.name
            ?: "Channel", false)
        // All three views are redrawn after every change.
        engine.renderChat()
        engine.refreshConversations()
        engine.renderRooms()
    }
}
