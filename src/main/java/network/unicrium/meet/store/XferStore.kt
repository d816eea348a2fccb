/*
 * Persists transfer records in one SQLite table keyed by id, each column matching a field of Row.
 * put turns the meta JSON into UTF-8 bytes and passes them through SecureStore.seal before
 * writing, replacing any existing row with the same id. all selects one owner's rows and reverses
 * that step with SecureStore.open and JSON parsing. Both sides pass the same label string to
 * SecureStore, so changing it in one place but not the other breaks reading.
 */
package network.unicrium.meet.store

import android.content.ContentValues
import android.content.Context
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper
import org.json.JSONObject

/**
 * Stores transfer rows per owner. The `meta` column is sealed with
 * [SecureStore] before it is written and opened again when read.
 */
class XferStore(ctx: Context) : SQLiteOpenHelper(ctx, "xfer.db", null, 1) {

    /**
     * In the table, accepted is stored as 1 or 0 and meta as the sealed string, not as JSON.
     */
    data class Row(
        val id: String,
        val owner: String,
        val dir: String,
        val peer: String,
        val gid: String?,
        val meta: JSONObject,
        val state: String,
        val accepted: Boolean,
        val uri: String?,
        val ts: Long,
        val updated: Long,
    )

    override fun onCreate(db: SQLiteDatabase) {
        db.execSQL(
            "CREATE TABLE xfer (id TEXT PRIMARY KEY, owner TEXT NOT NULL, dir TEXT NOT NULL, peer TEXT NOT NULL, gid TEXT, meta TEXT NOT NULL, state TEXT NOT NULL, accepted INTEGER NOT NULL, uri TEXT, ts INTEGER NOT NULL, updated INTEGER NOT NULL)",
        )
    }

    /**
     * onUpgrade does nothing, so raising the version passed to the constructor leaves an existing
     * table untouched; any schema change needs code here.
     */
    override fun onUpgrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) = Unit

    fun put(r: Row) {
        val cv = ContentValues().apply {
            put("id", r.id)
            put("owner", r.owner)
            put("dir", r.dir)
            put("peer", r.peer)
            put("gid", r.gid)
            // This label must equal the one used in all, or every stored meta will fail to open
            // and its row will be skipped on read.
            put("meta", SecureStore.seal(SecureStore.CHAT_KEY, r.meta.toString().toByteArray(Charsets.UTF_8)))
            put("state", r.state)
            put("accepted", if (r.accepted) 1 else 0)
            put("uri", r.uri)
            put("ts", r.ts)
            put("updated", r.updated)
        }
        // CONFLICT_REPLACE makes put an upsert on id: a second put with the same id overwrites the
        // whole row, including owner and ts.
        writableDatabase.insertWithOnConflict("xfer", null, cv, SQLiteDatabase.CONFLICT_REPLACE)
    }

    fun delete(id: String) {
        // Deleting an id that is not present removes nothing and raises no error.
        writableDatabase.delete("xfer", "id = ?", arrayOf(id))
    }

    /** This account's rows, oldest first. Rows whose meta cannot be opened
     *  or parsed are skipped. */
    fun all(owner: String): List<Row> {
        val out = ArrayList<Row>()
        readableDatabase.query("xfer", null, "owner = ?", arrayOf(owner), null, null, "ts ASC")
            .use { c ->
                while (c.moveToNext()) {
                    // A failure in open, in UTF-8 decoding or in JSON parsing becomes null, and
                    // continue drops only that row rather than failing the whole list.
                    val meta = runCatching {
                        JSONObject(
                            SecureStore.open(
                                SecureStore.CHAT_KEY,
                                c.getString(c.getColumnIndexOrThrow("meta")),
                            ).toString(Charsets.UTF_8),
                        )
                    }.getOrNull() ?: continue
                    out.add(
                        Row(
                            id = c.getString(c.getColumnIndexOrThrow("id")),
                            owner = c.getString(c.getColumnIndexOrThrow("owner")),
                            dir = c.getString(c.getColumnIndexOrThrow("dir")),
                            peer = c.getString(c.getColumnIndexOrThrow("peer")),
                            gid = c.getString(c.getColumnIndexOrThrow("gid")),
                            meta = meta,
                            state = c.getString(c.getColumnIndexOrThrow("state")),
                            accepted = c.getInt(c.getColumnIndexOrThrow("accepted")) == 1,
                            uri = c.getString(c.getColumnIndexOrThrow("uri")),
                            ts = c.getLong(c.getColumnIndexOrThrow("ts")),
                            updated = c.getLong(c.getColumnIndexOrThrow("updated")),
                        ),
                    )
                }
            }
        return out
    }
}
