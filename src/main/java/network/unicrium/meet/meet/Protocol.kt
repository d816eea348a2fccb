/*
 * Builds the JSON messages for call signalling, group records, chat envelopes and relay traffic as
 * plain org.json objects, with no networking. Most builders tag the message with a "t" type; sdp()
 * and group() build nested parts that offer() embeds. signal() turns a finished body into the sent
 * string by stamping a copy with the version and time, while relaySigText() flattens a relayed
 * signal into the exact text to sign. The constants fix the group size limit, offer lifetimes and
 * polling timing.
 */
package network.unicrium.meet.meet

import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

/**
 * Call signals, chat envelopes and relay messages, built without any transport.
 * Field names such as "sdp", "ts" and "v" are part of the wire format.
 */
object Protocol {
    /**
     * Written as "v" into every string produced by signal().
     */
    const val VERSION = 2

    // ─── Call signals ────────────────────────────────────────────────────────────────────────────

    fun sdp(type: String, sdp: String): JSONObject = JSONObject().put("type", type).put("sdp", sdp)

    /**
     * The sdp argument is a nested object such as one from sdp(). When group is null the key is
     * left out entirely rather than written as JSON null, so a one-to-one offer carries only t,
     * kind and sdp.
     */
    fun offer(kind: String, sdp: JSONObject, group: JSONObject? = null): JSONObject =
        JSONObject().put("t", "offer").put("kind", kind).put("sdp", sdp).apply {
            if (group != null) put("group", group)
        }

    @Throws(JSONException::class)
    fun answer(sdp: JSONObject): JSONObject = JSONObject().put("t", "answer").put("sdp", sdp)
    @Throws(JSONException::class)
    fun reject(): JSONObject = JSONObject().put("t", "reject")
    fun hangup(): JSONObject = JSONObject().put("t", "hangup")

    /** Screen-sharing state signal. */
    fun screen(on: Boolean, ts: Long): JSONObject =
        JSONObject().put("t", "screen").put("on", on).put("ts", ts)

    /** Version + timestamp, added to a copy of the signal body. */
    fun signal(body: JSONObject, nowMs: Long = System.currentTimeMillis()): String =
        JSONObject(body.toString()).put("v", VERSION).put("ts", nowMs).toString()

    // ─── The group record, carried in an offer ───────────────────────────────────────────────────

    fun group(id: String, host: String, members: List<String>): JSONObject =
        JSONObject().put("id", id).put("host", host).put("members", JSONArray(members))

    // ─── Message envelopes ───────────────────────────────────────────────────────────────────────

    fun chat(id: String, ts: Long, text: String, gid: String? = null): JSONObject =
        JSONObject().put("t", "chat").put("id", id).put("ts", ts).put("text", text)
            .apply { if (gid != null) put("gid", gid) }

    /**
     * The ids list is copied into a JSON array in the order given, and an empty list gives an
     * empty array.
     */
    fun del(ids: List<String>): JSONObject = JSONObject().put("t", "del").put("ids", JSONArray(ids))
    fun delAck(ids: List<String>): JSONObject = JSONObject().put("t", "del-ack").put("ids", JSONArray(ids))
    /**
     * The status goes under the short key "s", not "status".
     */
    fun ack(id: String, status: String): JSONObject = JSONObject().put("t", "ack").put("id", id).put("s", status)
    /**
     * Member ids are written as given, but stringList() lowercases them when read back, so
     * mixed-case input compares equal after parsing.
     */
    fun roster(gid: String, members: List<String>): JSONObject =
        JSONObject().put("t", "roster").put("gid", gid).put("members", JSONArray(members))

    // ─── Relay protocol ──────────────────────────────────────────────────────────────────────────

    @Throws(JSONException::class)
    fun relay(to: String, c: String): JSONObject = JSONObject().put("t", "relay").put("to", to).put("c", c)
    /**
     * Mirrors relay(), with the peer under "from" instead of "to"; the payload c is passed through
     * as an opaque string.
     */
    @Throws(JSONException::class)
    fun relayed(from: String, c: String): JSONObject = JSONObject().put("t", "relayed").put("from", from).put("c", c)
    /**
     * Names only the group being left, not the member.
     */
    fun leave(gid: String): JSONObject = JSONObject().put("t", "leave").put("gid", gid)

    /**
     * The text signed for a relayed signal: its fields JOINED with "|", not a JSON document.
     * The SDP is taken as raw text; sender and recipient are lowercased.
     */
    @Throws(JSONException::class)
    fun relaySigText(m: JSONObject): String {
        // getJSONObject and getString throw JSONException if any field is missing, so a malformed
        // message fails before any text is built.
        val sdp = m.getJSONObject("sdp")
        // The field order here is fixed, and signer and verifier must build the same text. For
        // example, t=offer, gid=g1, session=s1, from=Ab, to=Cd, type=offer, sdp=x gives
        // "offer|g1|s1|ab|cd|offer|x".
        return listOf(
            m.getString("t"), m.getString("gid"), m.getString("session"),
            m.getString("from").lowercase(), m.getString("to").lowercase(),
            sdp.getString("type"), sdp.getString("sdp"),
        ).joinToString("|")
    }

    /**
     * A null array gives an empty list, and every entry is lowercased so ids compare without
     * regard to case.
     */
    fun stringList(a: JSONArray?): List<String> =
        if (a == null) emptyList() else (0 until a.length()).map { a.getString(it).lowercase() }

    const val CHANNEL_LABEL = "unicrium"

    /** Largest allowed group size. */
    const val MAX_GROUP = 6

    // Lifetime of a call OFFER; it matches the ring's lifetime.
    const val RING_OFFER_TTL_MS = 60_000L

    // Lifetime of a chat OFFER.
    const val CHAT_OFFER_TTL_MS = 15 * 60_000L

    // Signal polling interval.
    const val POLL_MS = 1_500L

    // How far back the first run looks, in milliseconds.
    const val FIRST_RUN_LOOKBACK_MS = 120_000L
}
