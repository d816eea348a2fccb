/*
 * Keeps a per-account chat history in SQLite. Message bodies and room metadata are passed through
 * SecureStore.seal under one fixed label before writing, and through SecureStore.open on reading.
 * Side tables track group recipients, deletes awaiting peer confirmation, room data and room
 * signatures. put writes a message and query reads one back; wipe turns a row into a tombstone
 * stamped with del_at, and put then refuses to overwrite it with anything not newer. onCreate
 * builds version 1 and then applies v2 and v3, while onUpgrade applies only the steps an older
 * database lacks.
 */
package network.unicrium.meet.store

import android.content.ContentValues
import android.content.Context
import android.database.Cursor
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper

/**
 * Encrypted local chat database. Messages are stored per (owner, peer).
 */
class ChatStore(ctx: Context) : SQLiteOpenHelper(ctx, "chat.db", null, 3) {
    /**
     * Runs v2 and v3 after the base table so that a fresh install ends with the same schema as an
     * upgraded one. v2 alters messages, so it must come after the CREATE TABLE.
     */
    override fun onCreate(db: SQLiteDatabase) {
        db.execSQL("CREATE TABLE messages (id TEXT PRIMARY KEY, owner TEXT NOT NULL, " +
            "peer TEXT NOT NULL, sender TEXT NOT NULL, dir TEXT NOT NULL, ts INTEGER NOT NULL, " +
            "status TEXT NOT NULL, text TEXT NOT NULL)")
        // Serves the owner/peer lookups that query then orders by ts.
        db.execSQL("CREATE INDEX messages_owner_peer ON messages(owner, peer, ts)")
        v2(db)
        v3(db)
    }

    /**
     * Schema step from version 1 to 2. Its ALTER TABLE must run exactly once per database.
     */
    private fun v2(db: SQLiteDatabase) {
        // Time at which a message was deleted (0 if never).
        db.execSQL("ALTER TABLE messages ADD COLUMN del_at INTEGER NOT NULL DEFAULT 0")
        // Who a group message was sent to.
        db.execSQL("CREATE TABLE recipients (id TEXT NOT NULL, peer TEXT NOT NULL, PRIMARY KEY (id, peer))")
        // Deletes sent but not yet confirmed by each peer.
        db.execSQL("CREATE TABLE pending_del (id TEXT NOT NULL, peer TEXT NOT NULL, " +
            "owner TEXT NOT NULL, PRIMARY KEY (id, peer))")
    }

    /**
     * Each step runs only if the old version predates it. From 1 to 3 this runs v2 then v3; from 2
     * it runs v3 alone.
     */
    override fun onUpgrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) {
        if (oldVersion < 2) v2(db)
        if (oldVersion < 3) v3(db)
    }

    /**
     * Schema step from version 2 to 3. rooms is keyed by (owner, gid) and room_sig by id alone.
     */
    private fun v3(db: SQLiteDatabase) {
        // Room metadata, encrypted at rest like messages.
        db.execSQL("CREATE TABLE rooms (gid TEXT NOT NULL, owner TEXT NOT NULL, " +
            "data TEXT NOT NULL, PRIMARY KEY (owner, gid))")
        // Per-room signature and delete marker.
        db.execSQL("CREATE TABLE room_sig (id TEXT PRIMARY KEY, sig TEXT, del TEXT)")
    }

    /** Persist (insert or replace) one room's metadata JSON, encrypted at rest. */
    fun saveRoom(owner: String, gid: String, json: String) {
        val cv = ContentValues().apply {
            put("gid", gid); put("owner", owner)
            put("data", SecureStore.seal(SecureStore.CHAT_KEY, json.toByteArray(Charsets.UTF_8)))
        }
        // The primary key (owner, gid) makes a repeat save for the same room overwrite the earlier
        // blob.
        writableDatabase.insertWithOnConflict("rooms", null, cv, SQLiteDatabase.CONFLICT_REPLACE)
    }

    fun deleteRoom(owner: String, gid: String) {
        writableDatabase.delete("rooms", "owner = ? AND gid = ?", arrayOf(owner, gid))
    }

    /** Store the room signature, unless one is already stored for [id]. */
    fun setRoomSig(id: String, sig: String) {
        val cv = ContentValues().apply { put("id", id); put("sig", sig) }
        // CONFLICT_IGNORE leaves any existing row for id untouched, so the first signature written
        // for an id is the one kept; a row that holds only a delete marker gets the signature.
        if (writableDatabase.insertWithOnConflict("room_sig", null, cv, SQLiteDatabase.CONFLICT_IGNORE) == -1L)
            writableDatabase.update("room_sig", cv, "id = ? AND sig IS NULL", arrayOf(id))
    }

    /** Persist (insert or update) the room message's delete marker, keeping a stored signature. */
    fun setRoomDel(id: String, del: String) {
        val cv = ContentValues().apply { put("id", id); put("del", del) }
        if (writableDatabase.update("room_sig", cv, "id = ?", arrayOf(id)) == 0)
            writableDatabase.insertWithOnConflict("room_sig", null, cv, SQLiteDatabase.CONFLICT_REPLACE)
    }

    /** The stored signature and delete marker for [id], or null if none. */
    fun roomSig(id: String): Pair<String, String?>? {
        // id is the primary key, so at most one row can match.
        readableDatabase.rawQuery("SELECT sig, del FROM room_sig WHERE id = ?", arrayOf(id)).use {
            if (!it.moveToFirst()) return null
            return it.getString(0) to it.getString(1)
        }
    }

    /** All persisted room metadata JSON blobs for this account, decrypted; unreadable ones are skipped. */
    fun rooms(owner: String): List<String> {
        val out = ArrayList<String>()
        // There is no ORDER BY, so rooms come back in whatever order SQLite yields.
        for (blob in strings("SELECT data FROM rooms WHERE owner = ?", arrayOf(owner))) {
            // A blob that fails to open is dropped silently rather than failing the whole list.
            runCatching { out.add(String(SecureStore.open(SecureStore.CHAT_KEY, blob), Charsets.UTF_8)) }
        }
        return out
    }

    /** Delete all history for one conversation. */
    fun dropConversation(owner: String, peer: String) {
        // Only messages rows are removed. recipients and pending_del rows for those ids stay.
        writableDatabase.delete("messages", "owner = ? AND peer = ?", arrayOf(owner, peer))
    }

    /** Decrypted room/group transcript (newest last). */
    fun roomMessages(owner: String, peer: String): List<Msg> =
        query("owner = ? AND peer = ?", arrayOf(owner, peer))

    /** A message marked "deleted" or "gone". */
    fun isDeleted(m: Msg): Boolean = m.status == DELETED || m.status == GONE

    /** Scrub a message to a tombstone: erase its text, keep the id. */
    fun wipe(m: Msg, kind: String) {
        // The row is kept as a tombstone so that put can compare a later copy's ts against del_at.
        // Only the kinds "deleted" and "gone" get that protection.
        val cv = ContentValues().apply {
            put("status", kind)
            put("del_at", System.currentTimeMillis())
            // Overwrite the ciphertext in place rather than leaving the original.
            put("text", SecureStore.seal(SecureStore.CHAT_KEY, ByteArray(0)))
        }
        writableDatabase.update("messages", cv, "id = ?", arrayOf(m.id))
    }

    /** Record who a group message was delivered to. */
    fun addRecipients(id: String, peers: Collection<String>) {
        // The (id, peer) key makes a repeated peer a no-op, and an empty collection writes
        // nothing.
        for (p in peers) {
            val cv = ContentValues().apply { put("id", id); put("peer", p) }
            writableDatabase.insertWithOnConflict("recipients", null, cv, SQLiteDatabase.CONFLICT_IGNORE)
        }
    }

    /** The recorded delivery set for a message (empty if it is unknown). */
    fun recipients(id: String): List<String> = strings(
        "SELECT peer FROM recipients WHERE id = ?", arrayOf(id)
    )

    /** Queue a delete of [id] for [peers] until each peer confirms. */
    fun addPendingDelete(owner: String, id: String, peers: Collection<String>) {
        // owner is stored so that pendingDeletes can filter per account; a duplicate (id, peer) is
        // ignored.
        for (p in peers) {
            val cv = ContentValues().apply { put("id", id); put("peer", p); put("owner", owner) }
            writableDatabase.insertWithOnConflict("pending_del", null, cv, SQLiteDatabase.CONFLICT_IGNORE)
        }
    }

    /** Ids with a delete still awaiting this peer's confirmation. */
    fun pendingDeletes(owner: String, peer: String): List<String> = strings(
        "SELECT id FROM pending_del WHERE owner = ? AND peer = ?", arrayOf(owner, peer)
    )

    /** This peer confirmed the delete, so it is no longer pending. */
    fun deleteConfirmed(id: String, peer: String) {
        // Clears only this peer's entry, so the delete stays pending for peers that have not
        // confirmed.
        writableDatabase.delete("pending_del", "id = ? AND peer = ?", arrayOf(id, peer))
    }

    /**
     * Returns column 0 of every row as a string.
     */
    private fun strings(sql: String, args: Array<String>): List<String> {
        val out = ArrayList<String>()
        readableDatabase.rawQuery(sql, args).use { c -> while (c.moveToNext()) out.add(c.getString(0)) }
        return out
    }

    /**
     * Example: a tombstone with del_at 1000 ignores an incoming ts of 1000 but is replaced by ts
     * 1001. The replacement row gets del_at 0, its column default, because cv omits it.
     */
    fun put(m: Msg) {
        val existing = get(m.id)
        // A deleted message is only replaced by one newer than its deletion.
        if (existing != null && isDeleted(existing) && m.ts <= delAt(m.id)) return
        val cv = ContentValues().apply {
            put("id", m.id); put("owner", m.owner); put("peer", m.peer)
            put("sender", m.from); put("dir", m.dir)
            put("ts", m.ts); put("status", m.status)
            // The body is sealed before it is stored, so it is never plaintext on disk.
            put("text", SecureStore.seal(SecureStore.CHAT_KEY, m.text.toByteArray(Charsets.UTF_8)))
        }
        // Replaces by primary key id, so a resent message overwrites the earlier row.
        writableDatabase.insertWithOnConflict("messages", null, cv, SQLiteDatabase.CONFLICT_REPLACE)
    }

    /**
     * Changes status only, leaving del_at and text untouched. An unknown id updates nothing.
     */
    fun setStatus(id: String, status: String) {
        val cv = ContentValues().apply { put("status", status) }
        writableDatabase.update("messages", cv, "id = ?", arrayOf(id))
    }

    /** When [id] was deleted (0 if never or unknown). */
    private fun delAt(id: String): Long = readableDatabase
        .rawQuery("SELECT del_at FROM messages WHERE id = ?", arrayOf(id))
        .use { if (it.moveToFirst()) it.getLong(0) else 0 }

    /**
     * Checks for the row without opening its text.
     */
    fun exists(id: String): Boolean {
        readableDatabase.rawQuery("SELECT 1 FROM messages WHERE id = ?", arrayOf(id))
            .use { return it.moveToFirst() }
    }

    /**
     * Goes through query, so a body that cannot be opened comes back as the placeholder text.
     */
    fun get(id: String): Msg? = query("id = ?", arrayOf(id)).firstOrNull()

    /**
     * Drops "gone" rows but keeps "deleted" tombstones, ordered by ts ascending.
     */
    fun conversation(owner: String, peer: String): List<Msg> =
        query("owner = ? AND peer = ? AND status != 'gone'", arrayOf(owner, peer))

    /** Pending outgoing messages for one conversation. */
    fun queued(owner: String, peer: String): List<Msg> =
        query("owner = ? AND peer = ? AND dir = 'out' AND status = 'queued'", arrayOf(owner, peer))

    /** Last message + unread count per conversation, newest first. */
    fun conversations(owner: String): List<Pair<Msg, Int>> {
        // Only peers that are 42 characters long or start with "g:" or "c:" are listed; any other
        // peer value is left out.
        val all = query("owner = ? AND (length(peer) = 42 OR peer LIKE 'g:%' OR peer LIKE 'c:%') AND status != 'gone'",
            arrayOf(owner))
        // groupBy keeps query's ascending ts order within each group, so last() is the newest
        // message. Conversations are then ordered by that message's ts.
        return all.groupBy { it.peer }.map { (_, msgs) ->
            val last = msgs.last()
            // Counts incoming messages whose status is neither "read" nor "deleted".
            val unread = msgs.count { it.dir == "in" && it.status != "read" && it.status != DELETED }
            last to unread
        }.sortedByDescending { it.first.ts }
    }

    /**
     * Shared reader for every message lookup, with rows sorted by ts ascending.
     */
    private fun query(where: String, args: Array<String>): List<Msg> {
        val out = ArrayList<Msg>()
        // The null projection selects every column. Indexes 0 to 6 match the CREATE TABLE order,
        // and del_at, added later by ALTER, sits after them.
        readableDatabase.query("messages", null, where, args, null, null, "ts ASC").use { c ->
            while (c.moveToNext()) {
                // Decrypt on read; a blob that will not open yields a placeholder.
                val text = runCatching {
                    // text is read by name, and any failure to open it yields the placeholder in
                    // place of an exception.
                    val blob = c.getString(c.getColumnIndexOrThrow("text"))
                    String(SecureStore.open(SecureStore.CHAT_KEY, blob), Charsets.UTF_8)
                }.getOrDefault("⚠ could not decrypt")
                out.add(Msg(c.getString(0), c.getString(1), c.getString(2), c.getString(3),
                    c.getString(4), c.getLong(5), c.getString(6), text))
            }
        }
        return out
    }

    /**
     * from maps to the sender column. dir holds "in" or "out" and status the delivery or deletion
     * state.
     */
    data class Msg(
        val id: String, val owner: String, val peer: String, val from: String,
        val dir: String, val ts: Long, val status: String, val text: String,
    )

    /**
     * The statuses of a deleted message; the queries compare against the same literals.
     */
    companion object {
        const val DELETED = "deleted"
        const val GONE = "gone"
    }
}
