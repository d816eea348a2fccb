/*
 * Keeps a per-owner address book in a SQLite table, where each row's address and name are stored
 * as a JSON object sealed with the SecureStore chat key. put writes or replaces a row, all reads
 * back every decryptable row for one owner, and delete removes a row by id alone, whatever its
 * owner.
 */
package network.unicrium.meet.store

import android.content.ContentValues
import android.content.Context
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper
import org.json.JSONObject
import java.util.UUID

/** Encrypted address book — one sealed row per contact. */
class ContactStore(ctx: Context) : SQLiteOpenHelper(ctx, "contacts.db", null, 1) {

    override fun onCreate(db: SQLiteDatabase) {
        db.execSQL(
            "CREATE TABLE contacts (id TEXT PRIMARY KEY, owner TEXT NOT NULL, data TEXT NOT NULL)"
        )
    }
    override fun onUpgrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) {}

    data class Contact(val rowId: String, val address: String, val name: String)

    fun all(owner: String): List<Contact> {
        val out = mutableListOf<Contact>()
        readableDatabase.query(
            "contacts", arrayOf("id", "data"), "owner = ?", arrayOf(owner), null, null, null
        ).use { c ->
            while (c.moveToNext()) {
                // Rows that cannot be decrypted or parsed are skipped.
                val json = runCatching {
                    JSONObject(String(SecureStore.open(SecureStore.CHAT_KEY, c.getString(1)), Charsets.UTF_8))
                }.getOrNull() ?: continue
                // Missing JSON keys become empty strings through optString, and the address is
                // lowercased again so callers see one form.
                out += Contact(c.getString(0), json.optString("addr").lowercase(), json.optString("name"))
            }
        }
        return out
    }

    fun put(owner: String, rowId: String?, address: String, name: String): String {
        // A null rowId creates a row under a random UUID; an existing id is overwritten through
        // CONFLICT_REPLACE, owner included, since id is the primary key.
        val id = rowId ?: UUID.randomUUID().toString()
        val data = JSONObject().put("addr", address.lowercase()).put("name", name).toString()
        writableDatabase.insertWithOnConflict("contacts", null, ContentValues().apply {
            put("id", id)
            put("owner", owner)
            put("data", SecureStore.seal(SecureStore.CHAT_KEY, data.toByteArray(Charsets.UTF_8)))
        }, SQLiteDatabase.CONFLICT_REPLACE)
        return id
    }

    fun delete(rowId: String) {
        writableDatabase.delete("contacts", "id = ?", arrayOf(rowId))
    }
}
