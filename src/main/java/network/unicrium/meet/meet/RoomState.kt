/*
 * Holds one version of a room descriptor and converts it three ways: to a JSONObject with json,
 * back from one with from, and to a canonical string for signing with RoomText.arr, which lists
 * the same fields in the same order as json, prefixed by the "g-state" tag.
 */
package network.unicrium.meet.meet

import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

/**
 * The versioned room descriptor: its id, owner, current [members] and former members in [past].
 */
data class RoomState(
    val gid: String,
    val nonce: String,
    val ver: Int,
    val name: String,
    val owner: String,
    val members: List<String>,
    val past: List<String>,
    val ts: Long,
) {
    @Throws(JSONException::class)
    fun json(): JSONObject = JSONObject()
        .put("gid", gid).put("nonce", nonce).put("ver", ver).put("name", name).put("owner", owner)
        .put("members", JSONArray(members)).put("past", JSONArray(past)).put("ts", ts)

    /** Signed fields carry an explicit schema tag. */
    fun signedText() = RoomText.arr("g-state", gid, nonce, ver, name, owner, members, past, ts)

    companion object {
        // Returns null rather than throwing on any bad input, such as a missing key or a value of
        // the wrong type, including any non-string array element; the as String casts reject a
        // non-string value rather than converting it.
        fun from(o: JSONObject) = runCatching {
            RoomState(
                o.get("gid") as String, o.get("nonce") as String, o.getInt("ver"), o.get("name") as String, o.get("owner") as String,
                o.getJSONArray("members").let { a -> (0 until a.length()).map { a[it] as String } },
                o.getJSONArray("past").let { a -> (0 until a.length()).map { a[it] as String } },
                o.getLong("ts"),
            )
        }.getOrNull()
    }
}
