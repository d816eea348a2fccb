/*
 * Keeps the channels this device owns or follows, and exchanges signed channel state, posts and
 * withdrawals with the peers that host them. Owner-side calls (create, edit, post, deleteForAll)
 * sign through Host, store the result and push the frame to the live reader set. Reader-side calls
 * (subscribe, connect, onOpen) send a c-sub listing known post ids to each connected host. onFrame
 * routes incoming frames, and each is checked for sender, shape, signature and freshness before it
 * is stored and relayed. The in-memory map mirrors storage, and save always writes storage before
 * the map.
 */
package network.unicrium.meet.meet

import java.security.MessageDigest
import java.security.SecureRandom
import java.util.UUID
import org.json.JSONArray
import org.json.JSONObject

/**
 * Public channels — one owner posts, many readers follow.
 *
 * A channel is identified by `cid = sha256("sample-meet-channel|owner|nonce")`, so the link carries
 * everything needed to find it: `#channel=<cid>.<owner>`. Posts and withdrawals are signed by the
 * owner; the channel state (name, about, mirrors) is signed and versioned by the owner too. A reader
 * asks the owner and the listed mirrors; whoever serves the channel keeps a capped live set of
 * readers and forwards new frames to it.
 *
 * The network and the storage are reached only through [Host].
 *
 * Wire:
 *   c-sub   { cid, ver, have[] }   a reader joins, naming every post it knows
 *   c-unsub { cid }                a reader leaves
 *   c-state { st, sig }            a newer signed channel state
 *   c-post  { m, sig }             a signed post; a server forwards it to its live readers
 *   c-del   { d, sig }             the owner withdraws a post
 */
class Channels(private val host: Host) {

    /**
     * Everything a channel needs from outside: storage, signing and the network.
     */
    interface Host {
        fun load(): List<String>
        fun save(cid: String, json: String)
        fun delete(cid: String)
        fun messages(cid: String): List<Rooms.RoomMsg>
        fun message(cid: String, id: String): Rooms.RoomMsg?
        /** Whether a message id is already known. */
        fun idKnown(id: String): Boolean
        fun store(cid: String, m: Rooms.RoomMsg)
        fun storeTombstone(cid: String, owner: String, id: String, ts: Long, del: String)
        suspend fun markDeleted(cid: String, id: String, del: String)
        suspend fun wipe(cid: String)

        fun sign(text: String): String
        suspend fun verify(addr: String, text: String, sig: String): Boolean
        /** Throws if [addr] is not a registered Meet address. */
        suspend fun requireRegistered(addr: String)

        fun isOpen(peer: String): Boolean
        suspend fun send(peer: String, frame: JSONObject)
        suspend fun dial(peer: String)
        fun dialLater(peers: List<String>, unless: List<String>)

        /** Something happened in [cid]; [note] is set for an incoming post. */
        fun changed(cid: String, incoming: Boolean, note: String?)

        fun now(): Long = System.currentTimeMillis()

        val me: String
    }

    /**
     * A locally known channel. A followed channel starts with no state and an empty sig until a
     * verified c-state arrives.
     */
    data class Channel(
        val cid: String,
        val owner: String,
        val st: ChannelState?,      // null until a signed state is received
        val sig: String,
        val mine: Boolean,
        val added: Long,
        /** Readers that subscribed (owner side). Empty on a reader. */
        val readers: List<String> = emptyList(),
    )

    /**
     * Insertion-ordered, so all lists channels in load or creation order.
     */
    private val map = LinkedHashMap<String, Channel>()
    /** cid -> readers we serve and forward to; capped at [MAX_LIVE]. */
    private val live = HashMap<String, MutableSet<String>>()

    val all: Collection<Channel> get() = map.values
    fun get(cid: String): Channel? = map[cid]

    /** The owner and the mirrors of [c], without ourselves. */
    fun hosts(c: Channel): List<String> =
        (listOf(c.owner) + (c.st?.mirrors ?: emptyList())).distinct().filter { it != host.me }

    /** How many of [cid]'s live readers are still connected. */
    fun connectedReaders(cid: String): Int =
        live[cid]?.count { host.isOpen(it) } ?: 0

    /** Some host of [c] is connected right now. */
    fun online(c: Channel): Boolean = hosts(c).any { host.isOpen(it) }

    /** We serve a channel with a known state that we own or mirror. */
    private fun serves(c: Channel): Boolean = c.st != null && (c.mine || host.me in c.st.mirrors)

    /**
     * Rebuilds the map from storage. Each entry is parsed inside runCatching, so a malformed or
     * incomplete record is skipped and the rest still load.
     */
    fun load() {
        map.clear()
        for (s in host.load()) runCatching {
            val o = JSONObject(s)
            val cid = o.getString("cid")
            val rd = o.getJSONArray("readers")
            map[cid] = Channel(
                cid, o.getString("owner"),
                o.optJSONObject("st")?.let { ChannelState.from(it) },
                o.getString("sig"), o.getBoolean("mine"), o.getLong("added"),
                (0 until rd.length()).map { rd.getString(it) },
            )
        }
    }

    /**
     * Persists first and updates the map second, so the map never holds a channel that storage
     * lacks.
     */
    private fun save(c: Channel) {
        host.save(c.cid, JSONObject()
            .put("cid", c.cid).put("owner", c.owner).put("st", c.st?.json() ?: JSONObject.NULL)
            .put("sig", c.sig).put("mine", c.mine).put("added", c.added)
            .put("readers", JSONArray(c.readers)).toString())
        map[c.cid] = c
    }

    /**
     * Trims and keeps at most 64 characters; a blank name throws instead of creating an unnamed
     * channel.
     */
    private fun cleanName(n: String): String =
        n.trim().take(64).ifEmpty { throw IllegalArgumentException("Enter a channel name") }

    /**
     * Normalises to lowercase, drops blanks and our own address, then dedupes and sorts. The cap
     * applies after dedupe, so nine entries with one duplicate pass. Each remaining address must
     * match ADDR and be registered, or the call throws.
     */
    private suspend fun cleanMirrors(list: List<String>): List<String> {
        val ms = list.map { it.trim().lowercase() }.filter { it.isNotEmpty() && it != host.me }.distinct().sorted()
        if (ms.size > MAX_MIRRORS) throw IllegalArgumentException("At most 8 mirrors")
        for (m in ms) { if (!ADDR.matches(m)) throw IllegalArgumentException("Invalid address: $m"); host.requireRegistered(m) }
        return ms
    }

    // ── Owning ──────────────────────────────────────────────────────────────────────────────────

    /** Create a channel you own and serve it. */
    suspend fun create(name: String, about: String, mirrors: List<String>): Channel {
        // 16 random bytes become 32 hex digits. With the 0x prefix the nonce is part of the signed
        // state, so any reader can recompute cid from owner and nonce.
        val nonce = ByteArray(16).also { SecureRandom().nextBytes(it) }.joinToString("") { "%02x".format(it) }
        // The resulting cid is 0x plus 64 hex digits, the shape LINK expects.
        val cid = cid(host.me, "0x$nonce")
        val st = ChannelState(cid, "0x$nonce", 1, cleanName(name), about.trim().take(300),
            host.me, cleanMirrors(mirrors), host.now())
        val c = Channel(cid, host.me, st, host.sign(st.signedText()), mine = true, host.now())
        save(c)
        host.changed(cid, false, null)
        return c
    }

    /** Change a channel you own, and push the new state to the live readers. */
    suspend fun edit(cid: String, name: String, about: String, mirrors: List<String>) {
        // Mirrors are validated before ownership is checked, so a bad list throws even for a
        // non-owner.
        val list = cleanMirrors(mirrors)
        val c = map[cid].takeIf { it?.mine == true }
            ?: throw IllegalArgumentException("Only the owner can change the channel")
        // The version is bumped by one; readers accept a state only if its ver exceeds theirs, so
        // an unchanged version would never spread.
        val st = c.st!!.copy(ver = c.st.ver + 1, name = cleanName(name), about = about.trim().take(300),
            mirrors = list, ts = host.now())
        val updated = c.copy(st = st, sig = host.sign(st.signedText()))
        save(updated)
        host.changed(cid, false, null)
        push(cid, stateFrame(updated))
    }

    /** Post to a channel you own. */
    suspend fun post(cid: String, text: String) {
        // Silently ignores unknown channels, channels we do not own and text that is empty after
        // trimming; text is capped at 4000 characters, the same limit onPost enforces.
        val c = map[cid] ?: return
        val t = text.trim().take(4000)
        if (!c.mine || t.isEmpty()) return
        val m = JSONObject().put("cid", cid).put("id", UUID.randomUUID().toString())
            .put("ts", host.now()).put("text", t)
        val sig = host.sign(postText(m))
        // The post is stored locally with our signature, so onSub can later resend it to readers
        // that lack it.
        host.store(cid, Rooms.RoomMsg(m.getString("id"), host.me, m.getLong("ts"), t, sig, null, false))
        host.changed(cid, false, null)
        push(cid, JSONObject().put("t", "c-post").put("m", m).put("sig", sig))
    }

    /** Withdraw a post you own with a signed tombstone. */
    suspend fun deleteForAll(cid: String, id: String) {
        val c = map[cid] ?: return
        // A missing post or one already deleted is a no-op, so a second withdraw sends nothing.
        val msg = host.message(cid, id) ?: return
        if (!c.mine || msg.deleted) return
        val d = JSONObject().put("cid", cid).put("id", id).put("ts", host.now())
        val f = JSONObject().put("t", "c-del").put("d", d).put("sig", host.sign(delText(d)))
        // The whole signed c-del frame is kept as the post's del string; onSub replays it verbatim
        // to readers that have not seen the withdrawal.
        host.markDeleted(cid, id, f.toString())
        host.changed(cid, false, null)
        push(cid, f)
    }

    // ── Reading ─────────────────────────────────────────────────────────────────────────────────

    private fun stateFrame(c: Channel) =
        JSONObject().put("t", "c-state").put("st", c.st!!.json()).put("sig", c.sig)

    /**
     * Iterates over a copy because closed readers are removed from the set during the loop. A
     * frame relayed from a peer is not sent back to it through except.
     */
    private suspend fun push(cid: String, f: JSONObject, except: String? = null) {
        val set = live[cid] ?: return
        for (a in set.toList()) if (a != except) {
            if (host.isOpen(a)) host.send(a, f) else live[cid]?.remove(a)
        }
    }

    /** Follow a channel by its share string `"$cid.$owner"`. */
    suspend fun subscribe(cid: String, owner: String) {
        // Only an unknown channel is saved as a stateless placeholder; subscribing again just
        // reconnects.
        if (map[cid] == null) {
            if (owner == host.me) throw IllegalArgumentException("This is your own channel, but it is not on this device")
            host.requireRegistered(owner)
            save(Channel(cid, owner, null, "", false, host.now()))
            host.changed(cid, false, null)
        }
        connect(cid)
    }

    /** Send our `have` to every connected host of the channel. The reply carries posts we missed and
     *  the state if ours is older. With no host connected, the owner is dialled and the other hosts
     *  are scheduled. */
    suspend fun connect(cid: String) {
        // Owned channels are served, not followed, so they never ask anyone.
        val c = map[cid] ?: return
        if (c.mine) return
        val hosts = hosts(c)
        val online = hosts.filter { host.isOpen(it) }
        // The owner is dialled right away and the other hosts, minus the owner at index 0, are
        // scheduled. hosts is passed as unless, so the scheduled dials are skipped once one of
        // those hosts is open.
        if (online.isEmpty()) {
            host.dial(c.owner)                       // wake the owner
            if (hosts.size > 1) host.dialLater(hosts.drop(1), hosts)
            return
        }
        for (h in online) ask(h, c)
    }

    /**
     * The have list covers at most the latest 300 messages. A withdrawn id gets a trailing "!" so
     * the server can tell a post it lacks apart from a withdrawal it lacks.
     */
    private suspend fun ask(peer: String, c: Channel) {
        val have = JSONArray(host.messages(c.cid).takeLast(300)
            .map { it.id + (if (it.del != null) "!" else "") })
        host.send(peer, JSONObject().put("t", "c-sub").put("cid", c.cid)
            .put("ver", c.st?.ver ?: 0).put("have", have))
    }

    /** A peer connected — ask it for every followed channel it hosts. */
    suspend fun onOpen(peer: String) {
        // Iterates a snapshot of the map because ask suspends and the map may change meanwhile.
        for (c in map.values.toList()) if (!c.mine && peer in hosts(c)) ask(peer, c)
    }

    /**
     * Sends c-unsub only to hosts that are open, then drops stored messages, the record, the map
     * entry and any live set.
     */
    suspend fun unsubscribe(cid: String) {
        val c = map[cid] ?: return
        if (c.mine) return
        for (h in hosts(c)) if (host.isOpen(h)) host.send(h, JSONObject().put("t", "c-unsub").put("cid", cid))
        host.wipe(cid)
        host.delete(cid)
        map.remove(cid)
        live.remove(cid)
        host.changed(cid, false, null)
    }

    // ── Handling ────────────────────────────────────────────────────────────────────────────────

    suspend fun onFrame(peer: String, f: JSONObject) {
        // Frames without a recognised t are ignored.
        when (f.optString("t")) {
            "c-sub" -> onSub(peer, f)
            "c-unsub" -> {
                val c = map[f.optString("cid")] ?: return
                live[c.cid]?.remove(peer)
                // On the owner side the leaving reader is also removed from the persisted readers
                // list.
                if (c.mine) { save(c.copy(readers = c.readers - peer)); host.changed(c.cid, false, null) }
            }
            "c-post" -> onPost(peer, f)
            "c-del" -> onDel(peer, f)
            "c-state" -> onState(peer, f)
        }
    }

    /** A reader asks us to serve its channel. Hand it the state if ours is newer, then every post
     *  it does not have. Bounded both ways: [have] is only read up to a cap, and we only offer the
     *  latest posts we hold. A channel we do not serve answers with nothing. */
    private suspend fun onSub(peer: String, f: JSONObject) {
        var c = map[f.optString("cid")] ?: return
        val have = f.optJSONArray("have") ?: return
        if (!serves(c)) return
        // The live set is capped; a new reader over the cap gets no answer.
        val set = live.getOrPut(c.cid) { java.util.LinkedHashSet() }
        // Closed peers are pruned before the cap is checked, so only open connections count
        // against MAX_LIVE. A reader already in the set is still answered when the set is full.
        set.removeAll { !host.isOpen(it) }            // a set entry is not evidence of a connection
        if (set.size >= MAX_LIVE && peer !in set) return
        set.add(peer)
        // The persisted reader list stops growing at 10000 entries; the live set is still updated
        // past that point.
        if (c.mine && peer !in c.readers && c.readers.size < 10000) {
            c = c.copy(readers = c.readers + peer); save(c); host.changed(c.cid, false, null)
        }

        // serves guarantees st is non-null here. A reader at ver 0 (no state yet) always gets the
        // state.
        if (f.optInt("ver") < c.st!!.ver) host.send(peer, stateFrame(c))

        // At most 1000 entries of the reader's have list are read. The result is a set, so
        // duplicates in the list do not matter.
        val seen = (0 until minOf(have.length(), 1000)).map { have.optString(it) }.toSet()
        for (m in host.messages(c.cid).takeLast(300)) {
            val del = m.del
            if (del != null) {
                // A tombstone is resent unless the reader already lists the id with "!". For
                // example, a reader sending "a" for a post we hold as withdrawn still receives the
                // c-del.
                if (m.id + "!" !in seen) host.send(peer, JSONObject(del))
            } else if (!m.deleted && m.sig != null && m.id !in seen && m.id + "!" !in seen) {
                host.send(peer, JSONObject().put("t", "c-post").put("sig", m.sig).put("m", JSONObject()
                    .put("cid", c.cid).put("id", m.id).put("ts", m.ts).put("text", m.text)))
            }
        }
    }

    /** We accept from our owner and from our mirrors — anything else is a third party. */
    private fun accepts(c: Channel, peer: String) = !c.mine && peer in hosts(c)

    /**
     * Checks run from cheap to costly: freshness and limits, then the cid recomputed from owner
     * and nonce, which binds the state to the owner, and only then the signature.
     */
    private suspend fun onState(peer: String, f: JSONObject) {
        val st = f.optJSONObject("st")?.let { ChannelState.from(it) } ?: return
        val sig = f.optString("sig")
        if (!isFresh(st, peer)) return
        if (st.ver < 1 || st.name.isEmpty() || st.name.length > 64 || st.about.length > 300 ||
            st.mirrors.size > MAX_MIRRORS || (st.mirrors + st.owner).any { !ADDR.matches(it) }) return
        if (Channels.cid(st.owner, st.nonce) != st.cid) return
        if (!host.verify(st.owner, st.signedText(), sig)) return
        // map[st.cid] is non-null below because this freshness check has just passed and nothing
        // suspends before save.
        if (!isFresh(st, peer)) return               // an await may have let a newer state in
        save(map[st.cid]!!.copy(st = st, sig = sig))
        host.changed(st.cid, false, null)
        // Relaying to our own live readers lets a mirror pass the new state on.
        push(st.cid, f, except = peer)
    }

    /** Is [st] newer than ours, from a peer we accept? Checked before the signature is verified and
     *  again after, because another state may have been taken while the verify was awaited. */
    private fun isFresh(st: ChannelState, peer: String): Boolean {
        val c = map[st.cid] ?: return false
        // An equal version is rejected, so the same state arriving from the owner and a mirror is
        // stored and relayed once.
        return accepts(c, peer) && c.owner == st.owner && st.ver > (c.st?.ver ?: 0)
    }

    private suspend fun onPost(peer: String, f: JSONObject) {
        val m = f.optJSONObject("m") ?: return
        // getLong throws on a missing or non-numeric ts, and runCatching turns that into a
        // rejection.
        val shaped = runCatching { m.get("id") is String && m.get("text") is String && m.getLong("ts") >= 0 }
            .getOrDefault(false)
        if (!shaped) return
        val c = map[m.optString("cid")] ?: return
        val id = m.getString("id")
        if (!accepts(c, peer)) return
        if (id.isEmpty() || id.length > 64 || m.getString("text").length > 4000 ||
            m.getLong("ts") > host.now() + 600_000) return
        // idKnown is checked before the verify to skip duplicates cheaply, and again after it
        // because the same post may arrive from another host while the verify is awaited. The map
        // check also drops posts for a channel unsubscribed in that window.
        if (host.idKnown(id)) return
        if (!host.verify(c.owner, postText(m), f.optString("sig"))) return
        if (host.idKnown(id) || map[c.cid] == null) return
        host.store(c.cid, Rooms.RoomMsg(id, c.owner, m.getLong("ts"), m.getString("text"),
            f.getString("sig"), null, false))
        // Only here is incoming set, with a note that uses the channel name when a state is known.
        host.changed(c.cid, incoming = true, note = "New post in ${c.st?.name ?: "a channel"}")
        push(c.cid, f, except = peer)
    }

    private suspend fun onDel(peer: String, f: JSONObject) {
        val d = f.optJSONObject("d") ?: return
        val c = map[d.optString("cid")] ?: return
        val id = d.optString("id")
        if (!accepts(c, peer)) return
        // A ts that is present but not numeric makes getLong below throw rather than return.
        if (id.isEmpty() || id.length > 64 || !d.has("ts")) return
        if (!host.verify(c.owner, delText(d), f.optString("sig"))) return
        val m = host.message(c.cid, id)
        // A withdrawal for a post we never received is stored as a tombstone, so the post is
        // recognised as withdrawn if it arrives later; nothing is relayed for it.
        if (m == null) {
            if (!host.idKnown(id)) host.storeTombstone(c.cid, c.owner, id, d.getLong("ts"), f.toString())
            return
        }
        // An already withdrawn post stops here without relaying, which ends the relay loop between
        // hosts.
        if (m.del != null) return
        host.markDeleted(c.cid, id, f.toString())
        host.changed(c.cid, false, null)
        push(c.cid, f, except = peer)
    }

    companion object {
        private val ADDR = Regex("^0x[0-9a-f]{40}$")
        /** One host holds this many live connections on behalf of a channel. */
        const val MAX_LIVE = 200
        /** Most mirrors a channel state may list. */
        const val MAX_MIRRORS = 8

        /**
         * Matches a trailing 64-hex cid and 40-hex owner joined by a dot, ignoring trailing
         * whitespace; parse lowercases both.
         */
        private val LINK = Regex("""(0x[0-9a-fA-F]{64})\.(0x[0-9a-fA-F]{40})\s*$""")

        fun isChannel(p: String?) = p?.startsWith("c:") == true

        /**
         * Hashes the UTF-8 bytes of the prefix, owner and nonce joined by "|", and returns 0x plus
         * 64 lowercase hex digits.
         */
        fun cid(owner: String, nonce: String): String =
            "0x" + MessageDigest.getInstance("SHA-256")
                .digest("sample-meet-channel|$owner|$nonce".toByteArray()).joinToString("") { "%02x".format(it) }

        /**
         * The text that is signed for a post is built from cid, id, ts and text, so changing any
         * of them breaks the signature.
         */
        fun postText(m: JSONObject) =
            RoomText.arr("c-post", m.getString("cid"), m.getString("id"), m.getLong("ts"), m.getString("text"))

        fun delText(d: JSONObject) =
            RoomText.arr("c-del", d.getString("cid"), d.getString("id"), d.getLong("ts"))

        fun link(c: Channel) = "https://meet.example/meet.html#channel=${c.cid}.${c.owner}"

        fun parse(text: String?): Pair<String, String>? {
            val m = LINK.find(text ?: return null) ?: return null
            return m.groupValues[1].lowercase() to m.groupValues[2].lowercase()
        }
    }
}
