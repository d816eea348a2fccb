/*
 * Keeps signed, owner-versioned group chats in step across peers over whatever connections the
 * host has open. Only the owner mints RoomState versions through create and update and signs them.
 * announce and onOpen push these versions, onState checks and relays them, and stale keeps only
 * higher versions from the same owner. Messages and deletion tombstones are signed by their
 * author, stored through the host, fanned out to open peers by forward, and offered again through
 * g-sync on reconnect. The in-memory map is the shared state: load fills it, and save keeps it
 * matched to host storage.
 */
package network.unicrium.meet.meet

import java.security.SecureRandom
import java.util.UUID
import org.json.JSONArray
import org.json.JSONObject

/**
 * Signed groups over direct peer connections, with deletion by sender or owner.
 * Persistence and UI hooks belong to the host.
 */
class Rooms(private val host: Host) {
    /**
     * Host supplies identity, signing, verification, transport and message storage; Rooms itself
     * holds only the room map.
     */
    interface Host {
        // Own address.
        val me: String
        fun now(): Long = System.currentTimeMillis()
        fun isOpen(peer: String): Boolean
        suspend fun verify(addr: String, text: String, sig: String): Boolean
        fun sign(text: String): String
        suspend fun send(peer: String, frame: JSONObject)
        suspend fun dial(peer: String)
        // Throws if the address cannot be invited.
        suspend fun requireRegistered(addr: String)
        // Locally stored messages of one room.
        fun messages(gid: String): List<RoomMsg>
        fun message(gid: String, id: String): RoomMsg?
        fun idKnown(id: String): Boolean
        // Store one message.
        fun store(gid: String, m: RoomMsg)
        fun saveRoom(gid: String, json: String)
        fun deleteRoom(gid: String)
        fun loadRooms(): List<String>
        suspend fun markDeleted(gid: String, id: String, del: String)
        suspend fun wipeRoom(gid: String)
        fun changed(gid: String, incoming: Boolean, note: String?)
    }

    /**
     * hidden is cleared only when onState turns the room into an invitation, so a hidden group
     * resurfaces on a fresh invite.
     */
    data class Room(
        val st: RoomState, val sig: String,
        // invited|joined|left|removed; left retains messages but no longer sends.
        val state: String, val leftAt: Long = 0, val hidden: Boolean = false)

    // del holds the signed g-del frame once the message was deleted for all.
    data class RoomMsg(
        val id: String, val from: String, val ts: Long, val text: String,
        val sig: String?, val del: String?, val deleted: Boolean)

    /**
     * Keyed by gid. Every change goes through save, which writes to the host before replacing the
     * entry, so memory and storage move together.
     */
    private val map = LinkedHashMap<String, Room>()
    val all: Collection<Room> get() = map.values
    fun get(gid: String): Room? = map[gid]

    /**
     * Recipient list for every fan-out; the local address never receives its own frames.
     */
    fun others(r: Room): List<String> = r.st.members.filter { it != host.me }
    fun online(r: Room): List<String> = others(r).filter { host.isOpen(it) }

    /**
     * Each stored entry is parsed inside runCatching, so a corrupt entry, or one where
     * RoomState.from yields null and the !! throws, is skipped without aborting the rest; missing
     * leftAt and hidden default to 0 and false.
     */
    fun load() {
        map.clear()
        for (j in host.loadRooms()) runCatching {
            val o = JSONObject(j)
            val st = RoomState.from(o.getJSONObject("st"))!!
            map[st.gid] = Room(
                st, o.getString("sig"), o.getString("state"),
                o.optLong("leftAt"), o.optBoolean("hidden"),
            )
        }
    }

    private fun save(r: Room) {
        host.saveRoom(r.st.gid, JSONObject()
            .put("st", r.st.json()).put("sig", r.sig).put("state", r.state)
            .put("leftAt", r.leftAt).put("hidden", r.hidden).toString())
        map[r.st.gid] = r
    }

    // ---- lifecycle -----------------------------------------------------------

    private fun cleanName(n: String): String =
        n.trim().take(64).also { require(it.isNotEmpty()) { "Enter a group name" } }

    // Lower-case, drop me/duplicates, cap, and require checked addresses.
    private suspend fun cleanMembers(list: List<String>): List<String> {
        // For example, " 0xAB…" and "0xab…" collapse into one entry. The cap is 31 because the
        // caller adds the own address afterwards, giving at most 32.
        val m = list.map { it.trim().lowercase() }
            .filter { it.isNotEmpty() && it != host.me }.distinct()
        require(m.isNotEmpty()) { "Add at least one member" }
        require(m.size <= 31) { "A group can have at most 32 members" }
        // Any bad or unregistered address throws before anything is signed or saved.
        m.forEach { a ->
            require(ADDR.matches(a)) { "Invalid address: $a" }
            host.requireRegistered(a)
        }
        return m
    }

    /** Owner creates and synchronizes a group. */
    suspend fun create(name: String, members: List<String>): Room {
        val others = cleanMembers(members)
        // 16 random bytes become a 0x-prefixed 32-digit hex string; valid recomputes gid from
        // owner and nonce, so the gid cannot be claimed by another owner.
        val nonce = ByteArray(16).also { SecureRandom().nextBytes(it) }
            .joinToString("", prefix = "0x") { "%02x".format(it) }
        // Version 1 with a sorted member list that includes the owner and an empty past.
        val st = RoomState(RoomText.gid(host.me, nonce), nonce, 1, cleanName(name),
            host.me, (others + host.me).sorted(), emptyList(), host.now())
        val r = Room(st, host.sign(st.signedText()), "joined")
        save(r)
        announce(r)
        host.changed(st.gid, false, null)
        return r
    }

    /** Create a new signed version after owner-only name/membership changes. */
    suspend fun edit(gid: String, name: String, members: List<String>) {
        val n = cleanName(name)
        // The own address is added back here because cleanMembers strips it; update then dedups
        // and sorts.
        val keep = cleanMembers(members) + host.me
        update(gid, n, keep)
    }

    private suspend fun update(gid: String, name: String, members: List<String>) {
        val r = map[gid]
        // Throws IllegalArgumentException for an unknown gid or a non-owner caller.
        require(r != null && r.st.owner == host.me) { "Only the owner can change the group" }
        val next = members.distinct().sorted()
        // With members [a, b, me] and next [a, me], removed is [b] and b joins past; if b is
        // re-added later, the filter drops b from past again.
        val removed = r.st.members - next.toSet()
        val past = (r.st.past + removed).distinct()
            .filterNot { it in next }.sorted()
        val st = r.st.copy(ver = r.st.ver + 1, name = name, members = next,
            past = past, ts = host.now())
        val nr = r.copy(st = st, sig = host.sign(st.signedText()))
        save(nr)
        // Removed members are no longer in others, so they are passed as extra to receive the
        // version in which they are absent, and their onState marks the room removed.
        announce(nr, removed)
        host.changed(gid, false, null)
    }

    private fun stateFrame(r: Room) = JSONObject()
        .put("t", "g-state").put("st", r.st.json()).put("sig", r.sig)

    private suspend fun announce(r: Room, extra: List<String> = emptyList()) {
        for (m in others(r) + extra)
            // Closed peers are only dialed; once the connection opens, onOpen delivers the state.
            if (host.isOpen(m)) host.send(m, stateFrame(r)) else host.dial(m)
    }

    /** Resume an invited or left group after its signed record reaches this device. */
    suspend fun join(gid: String) {
        val r = map[gid] ?: return
        save(r.copy(state = "joined")); host.changed(gid, false, null)
        // For open peers, onOpen sends the state and a g-sync request at once.
        for (m in others(r)) if (host.isOpen(m)) onOpen(m) else host.dial(m)
    }

    private fun leaveFrame(r: Room) = JSONObject()
        .put("t", "g-leave").put("gid", r.st.gid).put("ts", r.leftAt)

    /** Leave locally; the owner publishes the removal version behind the leave request. */
    suspend fun leave(gid: String) {
        val r = map[gid] ?: return
        if (r.st.owner == host.me) return // Owner deletes the group instead.
        // leftAt is carried as the leave frame's ts and also makes onState ignore versions older
        // than the leave.
        val nr = r.copy(state = "left", leftAt = host.now())
        save(nr)
        // When the owner is unreachable, the leave is kept in the saved state, and onOpen resends
        // it once the owner connects.
        if (host.isOpen(r.st.owner)) host.send(r.st.owner, leaveFrame(nr))
        else host.dial(r.st.owner)
        host.changed(gid, false, null)
    }

    /**
     * Wipe messages first; a member then keeps the group hidden, while the owner
     * removes everyone else and drops the group.
     */
    suspend fun forget(gid: String) {
        val r = map[gid] ?: return
        // Only a joined non-owner sends a leave; an already left room is not left again.
        if (r.state == "joined" && r.st.owner != host.me) leave(gid)
        host.wipeRoom(gid)
        // The entry is read again because leave may have replaced it with the left state; copying
        // r would undo that.
        if (r.st.owner != host.me) map[gid]!!.let { save(it.copy(hidden = true)) }
        else {
            // Publishing an owner-only version tells every current member they were removed before
            // the group is dropped; a group holding only the owner skips this. While a member is
            // offline, that version is kept hidden instead, so onOpen still delivers it.
            if (r.st.members.size > 1) update(gid, r.st.name, listOf(host.me))
            if (online(r).size == others(r).size) { host.deleteRoom(gid); map.remove(gid) }
            else map[gid]!!.let { save(it.copy(hidden = true)) }
        }
        host.changed(gid, false, null)
    }

    // ---- messages ------------------------------------------------------------

    /** Sign and fan out live. The sender stores first and repairs peers on reconnect. */
    suspend fun send(gid: String, text: String) {
        val r = map[gid] ?: return
        // The same 4000-character bound that onMsg enforces on receipt.
        val t = text.trim().take(4000)
        if (r.state != "joined" || t.isEmpty()) return
        val m = JSONObject().put("gid", gid).put("id", UUID.randomUUID().toString())
            .put("from", host.me).put("ts", host.now()).put("text", t)
        val sig = host.sign(RoomText.msg(m))
        // Stored before fan-out, so a peer that misses the live frame still gets it through
        // g-sync.
        host.store(gid, RoomMsg(m.getString("id"), host.me, m.getLong("ts"), t, sig, null, false))
        host.changed(gid, false, null)
        val frame = JSONObject().put("t", "g-msg").put("m", m).put("sig", sig)
        forward(r, frame)
        // With no peer open, every member is dialed; each new connection runs onOpen, whose sync
        // delivers this message.
        if (online(r).isEmpty()) connect(gid)
    }

    /**
     * Delete targeted message text for the group. Control traffic propagates only
     * while a path is open; receiving peers keep a signed tombstone instead of the
     * text.
     */
    suspend fun deleteForAll(gid: String, id: String) {
        val r = map[gid] ?: return
        val m = host.message(gid, id) ?: return
        // Only the author or the owner may delete, only once, and only in a joined room.
        if (r.state != "joined" || m.deleted || (m.from != host.me && r.st.owner != host.me))
            return
        // Owner action uses the owner's address, relayed to members for verification.
        val d = JSONObject().put("gid", gid).put("id", id).put("by", host.me)
            .put("ts", host.now())
        val frame = JSONObject().put("t", "g-del").put("d", d)
            .put("sig", host.sign(RoomText.del(d)))
        // The whole signed frame is kept as del, so onSync can resend it word for word.
        host.markDeleted(gid, id, frame.toString())
        host.changed(gid, false, null)
        forward(r, frame)
    }

    /** Dial every member that is not connected yet. */
    suspend fun connect(gid: String) {
        val r = map[gid] ?: return
        if (r.state != "joined") return
        others(r).forEach { if (!host.isOpen(it)) host.dial(it) }
    }

    private suspend fun forward(r: Room, frame: JSONObject, from: String? = null) {
        // Skipping the peer a frame came from avoids echoing it straight back; idKnown and the
        // tombstone checks stop longer loops.
        for (m in others(r)) if (m != from && host.isOpen(m)) host.send(m, frame)
    }

    /**
     * Both the have list in onOpen and the replies in onSync are limited to this window of the
     * last KEEP messages in host order.
     */
    private fun recent(gid: String) =
        host.messages(gid).takeLast(KEEP)

    // ---- frames --------------------------------------------------------------

    /** Connection hook: deliver versions, a retained leave request, and a sync request. */
    suspend fun onOpen(peer: String) {
        for (r in map.values.toList()) {
            // A peer counts if it is a member, or if this device owns the group and the peer is a
            // past member, so removed members still learn of their removal.
            if (peer !in r.st.members && !(r.st.owner == host.me && peer in r.st.past)) continue
            if (r.state == "removed") continue
            // A left room offers nothing but the pending leave request, and only to the owner.
            if (r.state == "left") {
                if (r.st.owner == peer) host.send(peer, leaveFrame(r))
                continue
            }
            host.send(peer, stateFrame(r))
            // Past members get the state only; sync is for current members of joined rooms.
            if (r.state != "joined" || peer !in r.st.members) continue
            // Each entry is an id, with "!" appended when a tombstone is held, for example "abc"
            // or "def!".
            val have = JSONArray(recent(r.st.gid).map { it.id + if (it.del != null) "!" else "" })
            host.send(peer, JSONObject().put("t", "g-sync").put("gid", r.st.gid).put("have", have))
        }
    }

    suspend fun onFrame(peer: String, f: JSONObject) {
        // Frames with an unknown or missing t are ignored.
        when (f.optString("t")) {
            "g-state" -> onState(peer, f)
            "g-msg" -> onMsg(peer, f)
            "g-del" -> onDel(peer, f)
            "g-sync" -> onSync(peer, f)
            "g-leave" -> onLeave(peer, f)
        }
    }

    private suspend fun valid(st: RoomState, sig: String): Boolean {
        // Bounds: name of 1 to 64 characters, version at least 1, 1 to 32 members, at most 200
        // past members.
        if (st.name.isEmpty() || st.name.length > 64 || st.ver < 1 ||
            st.members.isEmpty() || st.members.size > MAX ||
            st.past.size > 200) return false
        // Every address must be well formed.
        if ((st.members + st.past + st.owner).any { !ADDR.matches(it) }) return false
        // The owner must be a member, and members must not repeat.
        if (st.owner !in st.members || st.members.distinct().size != st.members.size) return false
        // The random nonce binds the immutable identity to its original owner.
        if (RoomText.gid(st.owner, st.nonce) != st.gid) return false
        // The signature is checked last because it is the awaited step.
        return host.verify(st.owner, st.signedText(), sig)
    }

    private suspend fun onState(peer: String, f: JSONObject) {
        val json = f.optJSONObject("st") ?: return
        val st = RoomState.from(json) ?: return
        val sig = f.optString("sig")
        if (stale(st)) return // Cheaply drops old or conflicting owner identities.
        if (!valid(st, sig) || stale(st)) return // Re-check after awaiting the signature.
        val cur = map[st.gid]
        val mine = host.me in st.members
        // An unknown group that does not list this device is ignored, so strangers cannot plant
        // rooms.
        if (cur == null && !mine) return
        // A local leave ignores versions older than the leave.
        if (cur != null && cur.state == "left" && mine && st.ts < cur.leftAt) return
        // Not a member gives removed; new, removed or left gives invited; otherwise joined or
        // invited is kept. A left member re-added in a version newer than leftAt thus becomes
        // invited.
        val state = if (!mine) "removed"
        else if (cur == null || cur.state == "removed" || cur.state == "left") "invited" else cur.state
        val r = Room(st, sig, state, cur?.leftAt ?: 0, (cur?.hidden == true) && state != "invited")
        save(r)
        val note = when {
            state == "invited" && cur?.state != "invited" -> "Group invitation: ${st.name}"
            state == "removed" && cur?.state != "removed" -> "You were removed from ${st.name}."
            else -> null
        }
        // incoming is true only for a fresh invitation.
        host.changed(st.gid, state == "invited" && cur?.state != "invited", note)
        // Relay the new version to the other members.
        if (state == "joined") forward(r, stateFrame(r), peer)
    }

    // A known group only accepts newer versions from the same owner.
    private fun stale(st: RoomState): Boolean {
        val cur = map[st.gid] ?: return false
        // With the current version at 3, another version 3 is stale and version 4 is accepted, but
        // only from the same owner.
        return cur.st.owner != st.owner || st.ver <= cur.st.ver
    }

    private suspend fun onMsg(peer: String, f: JSONObject) {
        val m = f.optJSONObject("m") ?: return
        // Fields must have the expected types.
        if (!runCatching { m.get("id") is String && m.get("text") is String &&
                m.get("from") is String && m.getLong("ts") >= 0 }.getOrDefault(false)) return
        val gid = m.optString("gid")
        val id = m.getString("id")
        val from = m.getString("from")
        val text = m.getString("text")
        val r = map[gid] ?: return
        // Only members of a joined group may relay; sizes and clock skew are bounded.
        if (r.state != "joined" || peer !in r.st.members) return
        // A timestamp more than 600000 ms past the local clock is rejected.
        if (id.isEmpty() || id.length > 64 || text.length > 4000 ||
            m.getLong("ts") > host.now() + 600000) return
        // Past members are accepted as senders, so messages written before a removal still relay.
        if (from !in r.st.members && from !in r.st.past) return
        if (host.idKnown(id)) return // Dedup before verification and again after awaiting.
        if (!host.verify(from, RoomText.msg(m), f.optString("sig"))) return
        if (host.idKnown(id)) return
        host.store(gid, RoomMsg(id, from, m.getLong("ts"), text, f.getString("sig"), null, false))
        // Own messages that come back through a relay are not flagged as incoming.
        val mine = from == host.me
        host.changed(gid, !mine, if (mine) null else "New message in ${r.st.name}")
        forward(r, f, from = peer)
    }

    private suspend fun onDel(peer: String, f: JSONObject) {
        val d = f.optJSONObject("d") ?: return
        val gid = d.optString("gid")
        val id = d.optString("id")
        val by = d.optString("by")
        val r = map[gid] ?: return
        // Relays are accepted only from current members of a joined room, and the deletion must
        // carry a ts.
        if (r.state != "joined" || peer !in r.st.members || !d.has("ts")) return
        val m = host.message(gid, id) ?: return
        // && binds tighter than ||, so this rejects an existing tombstone, or a signer who is
        // neither the author nor the owner.
        if (m.del != null || by != m.from && by != r.st.owner) return // First signed tombstone only.
        if (!host.verify(by, RoomText.del(d), f.optString("sig"))) return
        if (host.message(gid, id)?.del != null) return // Double-check after awaiting.
        // The frame is stored as received, so onSync can pass it on unchanged.
        host.markDeleted(gid, id, f.toString())
        host.changed(gid, false, null)
        forward(r, f, from = peer)
    }

    private suspend fun onSync(peer: String, f: JSONObject) {
        val r = map[f.optString("gid")] ?: return
        val have = f.optJSONArray("have") ?: return
        // Only a member of a joined group is answered.
        if (r.state != "joined" || peer !in r.st.members) return
        // At most 1000 entries are read, more than the 300-message window.
        val seen = (0 until have.length().coerceAtMost(1000))
            .map { have.optString(it) }.toSet()
        for (m in recent(r.st.gid)) {
            // Tombstones are resent unless the peer lists the "!" form; signed live messages are
            // resent only when the peer lists neither form, and deleted messages without a
            // tombstone are never resent.
            if (m.del != null) {
                if (m.id + "!" !in seen) host.send(peer, JSONObject(m.del))
            } else if (!m.deleted && m.sig != null && m.id !in seen && m.id + "!" !in seen) {
                // The frame is rebuilt from stored fields, and the receiver checks it in onMsg
                // like a live message.
                host.send(peer, JSONObject().put("t", "g-msg").put("sig", m.sig)
                    .put("m", JSONObject().put("gid", r.st.gid).put("id", m.id)
                        .put("from", m.from).put("ts", m.ts).put("text", m.text)))
            }
        }
    }

    // Owner side: drop a member who left and publish a new version.
    private suspend fun onLeave(peer: String, f: JSONObject) {
        val r = map[f.optString("gid")] ?: return
        // A leave from a current member is honoured whatever versions the owner published since.
        if (r.st.owner != host.me || peer !in r.st.members) return
        // The new version leaves out the peer, who receives it through announce's extra list.
        update(r.st.gid, r.st.name, r.st.members - peer)
        host.changed(r.st.gid, false, "A member left ${r.st.name}.")
    }

    companion object {
        // Number of recent messages offered on sync.
        const val KEEP = 300
        // Owner plus up to 31 invitees.
        const val MAX = 32
        /**
         * True only for non-null strings that start with "g:".
         */
        fun isRoom(p: String?) = p?.startsWith("g:") == true
        /**
         * Only lowercase hex is accepted; cleanMembers lowercases input first, but received states
         * must already be lowercase.
         */
        private val ADDR = Regex("^0x[0-9a-f]{40}$")
    }
}
