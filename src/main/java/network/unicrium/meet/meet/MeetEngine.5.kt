/*
 * Routes call-signaling bodies either over an open chat link or through the on-chain contract, and
 * polls that contract for incoming messages. sendSignal tries carry first and falls back to a
 * contract transaction. startInbox reads messages in order from a position saved in prefs, hands
 * each recent one to handleSignal, and stores the advanced position after each message. contract
 * must be set before either path runs.
 */
package network.unicrium.meet.meet

import android.content.SharedPreferences
import java.util.HashMap
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import network.unicrium.meet.chain.MeetContract
import org.json.JSONObject
import org.web3j.utils.Numeric

class MeetEngine(
    private val scope: CoroutineScope,
    internal val prefs: SharedPreferences,
    private val log: StateFlow<List<String>>,
) : PeerConn.Listener {

    internal lateinit var contract: MeetContract

    private var pollJob: Job? = null

    /** Open chat links, keyed by the lowercased peer address. */
    internal val chatConns = HashMap<String, PeerConn>()

    /**
     * The participant name comes from the chat link stored under the session id, else from the
     * peers entry under the uppercased peer, else the raw peer string.
     */
    private val signals: ChannelSignals =
        ChannelSignals(scope, me, keys.derived!!.numHex(), pollDelay()) { peer, sid, recv ->
            val participant = chatConns[sid]?.participant
                ?: peers[peer.uppercase()]?.name ?: peer
            handleConnectionEvent(
                ConnectionsController.Event.CarriedPresence(sid, participant, recv),
            )
        }

    /** Send a call-signaling body to [to]. Returns "" if the chat link took it,
     *  otherwise the body goes on chain. */
    internal suspend fun sendSignal(to: String, session: String, body: JSONObject): String {
        // An empty result means no transaction was sent.
        if (carry(to, session, body)) return ""
        val bs = payload(to, body)
        return withContext(Dispatchers.IO) { contract.signal(to, session, bs) }
    }

    /** Deliver in-band (over the chat link) if possible. Also true for a non-offer body of a
     *  carried session, so that it does not go on chain. */
    internal suspend fun carry(to: String, session: String, body: JSONObject): Boolean {
        val c = chatConns[to.lowercase()]
        // The link is used only when it is both open and flagged for signaling.
        if (c != null && c.open && c.sig) {
            if (signals.send(session, body) { inner -> sendFrame(c, inner) }) return true
        }
        // When in-band delivery fails, an offer always goes on chain; any other body of a session
        // signals already tracks is dropped.
        return body.optString("t") != "offer" && session in signals.sessions
    }

    /**
     * The key is scoped to both the contract address and me, so each pair keeps its own read
     * position.
     */
    internal fun lastKey(): String = "last:${contract.address.lowercase()}:$me"

    private fun startInbox() {
        pollJob?.cancel()
        pollJob = scope.launch {
            // -1 marks a failed count read; the loop below retries every 1.5 seconds until the
            // count is known.
            var latest = runCatching { withContext(Dispatchers.IO) { contract.messageCount() } }.getOrDefault(-1L)
            while (latest < 0) {
                delay(1500)
                latest = runCatching { withContext(Dispatchers.IO) { contract.messageCount() } }.getOrDefault(-1L)
            }
            val saved = prefs.getLong(lastKey(), -1)
            // Without a saved position, only messages from the last two minutes are handled.
            val since = if (saved in 0..latest) 0L else System.currentTimeMillis() - 120_000
            // At most the last 32 messages are replayed. For example, saved 10 and latest 100
            // start at 68, and no saved position with latest 5 starts at 0.
            var from = if (saved in 0..latest) maxOf(saved, latest - 32) else maxOf(0L, latest - 32)
            var failures = 0

            while (isActive) {
                try {
                    val head = withContext(Dispatchers.IO) { contract.messageCount() }
                    while (from < head) {
                        val got = runCatching { withContext(Dispatchers.IO) { contract.message(from) } }
                        // After 8 consecutive failures the ninth is not retried: getOrThrow
                        // throws, the error is logged, and that message is skipped.
                        if (got.isFailure && ++failures <= 8) break    // retry this message on the next poll
                        failures = 0
                        try {
                            val m = got.getOrThrow()
                            // Contract timestamps are in seconds, while since is in milliseconds.
                            val ts = m.timestamp * 1000
                            if (ts >= since) {
                                handleSignal(m.from.lowercase(), Numeric.toHexString(m.session),
                                    m.payload, ts)
                            }
                        } catch (e: Exception) {
                            // The position still advances, so an unreadable message is not
                            // retried.
                            log("Could not read incoming message $from: ${e.message}")
                        }
                        from++
                        prefs.edit().putLong(lastKey(), from).apply()
                    }
                } catch (e: Exception) {
                    // a failed poll is retried after the delay
                }
                delay(pollDelay())
            }
        }
    }
}
