/*
 * Builds deterministic text for signing. arr writes a tagged tuple as a JSON-style array, passing
 * each value to value, which quotes strings and recurses into lists. msg and del build such tuples
 * for a chat message and a deletion from their JSON fields, and gid derives a room id by hashing
 * owner and nonce.
 */
package network.unicrium.meet.meet

import java.security.MessageDigest
import org.json.JSONException
import org.json.JSONObject

/**
 * Canonical text for signed JSON. Strings are emitted as JSON string tokens and arrays
 * nest recursively.
 */
object RoomText {
    /** Build a signed-field string from typed values (String/Int/Long/List). */
    fun arr(vararg v: Any): String = v.joinToString(",", "[", "]") { value(it) }

    /**
     * Accepts only String, Int, Long and List. Any other type throws, and so does a null list
     * element through the !!, so no signed text is built from it; for example listOf("a", "b")
     * becomes ["a","b"].
     */
    private fun value(item: Any): String = when (item) {
        is String -> quote(item)
        is Int, is Long -> item.toString()
        is List<*> -> item.joinToString(",", "[", "]") { value(it!!) }
        else -> error("type")
    }

    fun quote(s: String): String = buildString {
        append('"')
        var index = 0
        while (index < s.length) {
            val ch = s[index]
            when {
                ch == '"' -> append("\\\"")
                ch == '\\' -> append("\\\\")
                ch == '\b' -> append("\\b")
                ch == '\u000C' -> append("\\f")
                ch == '\n' -> append("\\n")
                ch == '\r' -> append("\\r")
                ch == '\t' -> append("\\t")
                ch.code < 0x20 -> append(escape(ch))
                ch.isHighSurrogate() ->
                    if (index + 1 < s.length && s[index + 1].isLowSurrogate()) append(ch)
                    else append(escape(ch))
                ch.isLowSurrogate() ->
                    if (index > 0 && s[index - 1].isHighSurrogate()) append(ch) else append(escape(ch))
                else -> append(ch)
            }
            index += 1
        }
        append('"')
    }

    private fun escape(ch: Char): String = "\\u%04x".format(ch.code)

    /** Derive the room gid — sha256("unicrium-meet-room|" + owner + "|" + nonce). */
    fun gid(owner: String, nonce: String): String =
        MessageDigest.getInstance("SHA-256").digest("unicrium-meet-room|$owner|$nonce".toByteArray())
            .joinToString("") { "%02x".format(it) }.let { "0x$it" }

    /**
     * The field order is fixed as gid, id, from, ts, text. A missing key throws JSONException, so
     * callers must handle it.
     */
    @Throws(JSONException::class)
    fun msg(m: JSONObject) = arr("g-msg", m.getString("gid"), m.getString("id"), m.getString("from"), m.getLong("ts"), m.getString("text"))
    /**
     * The "g-del" tag keeps deletion text distinct from message text even when the other fields
     * match.
     */
    fun del(d: JSONObject) = arr("g-del", d.getString("gid"), d.getString("id"), d.getString("by"), d.getLong("ts"))
}
