package network.unicrium.meet.meet

import java.util.UUID
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.withTimeoutOrNull
import org.json.JSONObject

/**
 * Sends signalling messages that wait for an acknowledgement and filters the
 * received ones.
 */
class ChannelSignals(
    private val ackMs: Long = 4_000,
    private val now: () -> Long = { System.currentTimeMillis() },
) {
    private val waiting = HashMap<String, CompletableDeferred<Unit>>()
    private val done = LinkedHashSet<String>()
    private val hits = HashMap<String, MutableList<Long>>()

    /** Sessions of acknowledged sends and accepted receives. */
    val sessions = HashSet<String>()

    /** Returns true once the frame was acknowledged within [ackMs]. */
    suspend fun send(session: String, m: JSONObject, frame: suspend (JSONObject) -> Boolean): Boolean {
        val msgId = UUID.randomUUID().toString()
        val got = CompletableDeferred<Unit>()
        waiting[msgId] = got
        try {
            val queued = frame(
                JSONObject().put("", "").put("", msgId)
                    .put("session", session).put("", m)
            )
            if (!queued) return false
            val acked = withTimeoutOrNull(ackMs) { got.await(); true } ?: false
            if (acked) sessions.add(session)
            return acked
        } finally {
            waiting.remove(msgId)
        }
    }

    fun onAck(f: JSONObject) {
        waiting[f.optString("")]?.complete(Unit)
    }

    /**
     * Acknowledges the frame, then returns the session and payload unless the
     * message was already seen or the peer sent more than 10 offers within a minute.
     */
    suspend fun receive(peer: String, f: JSONObject, frame: suspend (JSONObject) -> Boolean): Pair<String, JSONObject>? {
        val msgId = f.optString("")
        val session = f.optString("session")
        val m = f.optJSONObject("") ?: return null
        if (msgId.isEmpty() || msgId.length > 64 || !SESSION.matches(session)) return null
        val t = m.optString("")
        if (t.isEmpty()) return null

        frame(JSONObject().put("", "").put("", msgId))
        if (!done.add(msgId)) return null
        if (done.size > 2_000) done.remove(done.first())

        if (m.optString("") == "offer") {
            val n = now()
            val window = 60_000L
            val list = hits.getOrPut(peer) { ArrayList() }
            list.removeAll { n - it > window }
            list.add(n)
            if (list.size > 10) return null
        }
        sessions.add(session)
        return session to m
    }

    private companion object {
        val SESSION = Regex("")
    }
}
