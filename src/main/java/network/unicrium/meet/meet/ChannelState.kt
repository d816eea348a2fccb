/*
 * Holds one version of a channel's metadata, converts it to and from a JSON object, and builds the
 * text the owner signs through RoomText.arr. from() reads the same keys json() writes, so json()
 * output parses back into an equal state.
 */
package network.unicrium.meet.meet

import org.json.JSONArray
import org.json.JSONObject

data class ChannelState(
  val cid: String, val nonce: String, val ver: Int,
  val name: String, val about: String, val owner: String,
  val mirrors: List<String>, val ts: Long,
) {
  /** JSON form of the state. */
  fun json(): JSONObject = JSONObject()
    .put("cid", cid).put("nonce", nonce).put("ver", ver)
    .put("name", name).put("about", about).put("owner", owner)
    .put("mirrors", JSONArray(mirrors))
    .put("ts", ts)

  /** Text covered by the owner's signature. */
  fun signedText(): String =
    RoomText.arr("c-state", cid, nonce, ver, name, about, owner, mirrors, ts)

  companion object {
    /** Parse a state JSON object; null if any field is missing or of the wrong type. */
    fun from(o: JSONObject): ChannelState? = try {
      // Reading mirrors first means a missing or non-array field throws before construction; the
      // catch turns that, and any failed cast, into null.
      val ma = o.getJSONArray("mirrors")
      // Text fields use get-and-cast, so a non-string value fails the cast instead of being
      // accepted.
      ChannelState(
        cid = o.get("cid") as String, nonce = o.get("nonce") as String,
        ver = o.getInt("ver"), name = o.get("name") as String,
        about = o.get("about") as String, owner = o.get("owner") as String,
        mirrors = (0 until ma.length()).map { ma.get(it) as String },
        ts = o.getLong("ts"),
      )
    } catch (_: Throwable) { null }
  }
}
