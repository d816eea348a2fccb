/*
 * Connects the room logic's host callbacks to the engine. Texts are signed with the engine's
 * private key, and signatures are checked against the sender's looked-up public key. Frames go out
 * only over chat connections that already exist. Room JSON and messages are saved under the
 * current user, and each message row uses the peer key "g:" plus the room id, so room rows sit in
 * the same store as direct chats. Every change ends in `changed`, which marks the room read or
 * sends a notification, then redraws the views.
 */
package network.unicrium.meet.meet

import kotlinx.coroutines.launch
import network.unicrium.meet.crypto.Sig
import network.unicrium.meet.store.ChatStore
import org.json.JSONObject
import org.web3j.utils.Numeric

/**
 * Wires the [Rooms] logic to [MeetEngine]: identity, peer sessions, room persistence,
 * the message store and the UI-refresh hook.
 */
internal class RoomHost(private val engine: MeetEngine) : Rooms.Host {
    override val me: String get() = engine.me
    override fun sign(text: String): String = Numeric.toHexString(Sig.sign(engine.enc.privateKey, text))
    override suspend fun verify(addr: String, text: String, sig: String): Boolean =
        runCatching { Sig.verify(engine.pubkey(addr), text, Numeric.hexStringToByteArray(sig)) }.getOrDefault(false)
    /**
     * The key lookup is called only for its effect. The returned key is discarded.
     */
    override suspend fun requireRegistered(addr: String) { engine.pubkey(addr) }
    override fun isOpen(peer: String): Boolean = engine.chatConns[peer]?.open == true
    override suspend fun send(peer: String, frame: JSONObject) {
        // If the peer has no connection entry, the frame is dropped without any error.
        val c = engine.chatConns[peer] ?: return
        engine.sendFrame(c, frame)
    }
    /**
     * Starts dialing in the engine scope and returns at once, without waiting for a connection.
     */
    override suspend fun dial(peer: String) { engine.scope.launch { engine.dialPeer(peer) } }

    override fun saveRoom(gid: String, json: String) { engine.store.saveRoom(me, gid, json) }
    override fun deleteRoom(gid: String) { engine.store.deleteRoom(me, gid) }
    override fun loadRooms(): List<String> = engine.store.rooms(me)

    private fun map(m: ChatStore.Msg): Rooms.RoomMsg {
        val s = engine.store.roomSig(m.id)
        // The two signature fields are null when no signature is stored for the id.
        return Rooms.RoomMsg(m.id, m.from, m.ts, m.text,
            s?.first, s?.second, engine.store.isDeleted(m))
    }
    override fun messages(gid: String): List<Rooms.RoomMsg> = engine.store.roomMessages(me, "g:$gid").map { map(it) }
    override fun message(gid: String, id: String): Rooms.RoomMsg? {
        val m = engine.store.get(id) ?: return null
        // This also rejects an id that belongs to a different room of the same user.
        if (m.owner != me || m.peer != "g:$gid") return null    // only my own room rows
        return map(m)
    }
    override fun idKnown(id: String): Boolean = engine.store.exists(id)
    override fun store(gid: String, m: Rooms.RoomMsg) {
        // A message from me is stored as "out"/"sent". Anyone else's is stored as
        // "in"/"delivered".
        val out = m.from == me
        engine.store.put(ChatStore.Msg(m.id, me, "g:$gid", m.from, if (out) "out" else "in",
            m.ts, if (out) "sent" else "delivered", m.text))
        // The signature is kept beside the row, and only when one is present.
        m.sig?.let { engine.store.setRoomSig(m.id, it) }
    }
    override suspend fun markDeleted(gid: String, id: String, del: String) {
        val m = engine.store.get(id) ?: return
        // The delete marker is saved before the wipe. A row already "gone" stays "gone", and any
        // other row becomes "deleted".
        engine.store.setRoomDel(id, del)
        engine.wipe(m, if (m.status != "gone") "deleted" else "gone")
    }
    override suspend fun wipeRoom(gid: String) { engine.store.roomMessages(me, "g:$gid").forEach { engine.wipe(it, "gone") } }

    override fun changed(gid: String, incoming: Boolean, note: String?) {
        if (note != null) engine.log(note)
        engine.lastActivity = System.currentTimeMillis()
        // If this room is open and the app is in the foreground, it is marked read. Otherwise only
        // incoming changes notify, titled with the room name or "Group".
        if (engine._state.value.chatPeer == "g:$gid" && engine.inForeground)
            engine.scope.launch { engine.markGroupRead(gid) }
        else if (incoming)
            engine.notifier?.message("g:$gid", engine.rooms.get(gid)?.st?.name ?: "Group", false)
        engine.renderChat(); engine.refreshConversations(); engine.renderRooms()
    }
}
