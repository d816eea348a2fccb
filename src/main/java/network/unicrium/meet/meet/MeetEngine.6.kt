/*
 * Turns signalling messages into call state. Encrypted envelopes are decrypted and checked for
 * version 2, then handled by their type "t": an offer opens an incoming invite, an answer
 * completes our own offer, and a reject or hangup tears down a call or connection. The engine
 * holds shared mutable state that these handlers read and change: the pending invite, the 1:1
 * call, the group, and connections keyed by session. The UI sees each change through _state. A
 * pending invite, a call or a group makes the engine busy, and any new call or group offer is then
 * refused with a reject.
 */
package network.unicrium.meet.meet

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import network.unicrium.meet.crypto.Ecies
import network.unicrium.meet.crypto.MeetKeys
import network.unicrium.meet.notify.CallNotifier
import org.json.JSONObject
import org.webrtc.PeerConnection

class MeetEngine : PeerConn.Listener {

    companion object {
        /**
         * These ages are measured from the message's ts. A call offer stamped 61 seconds ago is
         * over 60,000 ms and is recorded as missed, while a chat offer is accepted for up to
         * 900,000 ms (15 minutes).
         */
        private const val FRESH = 60_000L
        private const val GROUP_FRESH = 60_000L
        private const val CHAT_FRESH = 900_000L
    }

    enum class Screen { LOBBY, INCOMING, CALL, GROUP }

    /**
     * Launched work runs on the main dispatcher, and the SupervisorJob keeps one failed child,
     * such as a reject send, from cancelling the others.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main)
    val _state = MutableStateFlow(UiState())
    val log: StateFlow<List<String>> = MutableStateFlow(emptyList())

    lateinit var enc: MeetKeys.EncryptionKey
    var ice: List<PeerConnection.IceServer> = emptyList()
    /**
     * newConn registers each connection here. Answer, reject and hangup find a connection by
     * session and then check that its peer is the sender.
     */
    val conns = HashMap<String, PeerConn>()      // session → PeerConn

    var call: Call? = null            // una llamada principal 1:1
    var group: Group? = null
    private var invite: Invite? = null                 // oferta pendiente, aún sin aceptar
    private val ring = RingMachine()
    private var ringJob: Job? = null
    private var notifier: CallNotifier? = null

    class Call(val conn: PeerConn, val peer: String, val session: String)
    class Invite(val from: String, val session: String, val sdp: JSONObject, val gid: String?, val members: List<String>)

    /** Descifra el sobre y descarta lo que no sea de la versión 2 del protocolo. */
    private suspend fun handleSignal(from: String, session: String, bs: ByteArray, ts: Long) {
        /**
         * Any decryption or JSON failure gives null, and the envelope is dropped without a log
         * entry.
         */
        val msg = runCatching { JSONObject(Ecies.decrypt(enc.privateKey, bs)) }.getOrNull() ?: return
        if (msg.optInt("v") != 2) return
        processSignal(from, session, msg, ts)
    }

    /** Reacciona a un mensaje ya descifrado según su tipo ("t"). */
    suspend fun processSignal(from: String, session: String, msg: JSONObject, ts: Long) {
        // A ts later than the local clock gives a negative age, which passes every freshness check
        // below.
        val age = System.currentTimeMillis() - ts
        when (msg.optString("t")) {
            "offer" -> {
                when (msg.optString("kind")) {
                    "call" -> {
                        if (age > FRESH) { recordMissed(from, RingMachine.Kind.CALL); return }
                        // The reject goes out in its own coroutine with errors swallowed, so the
                        // busy offer returns at once and no invite is stored.
                        if (busy()) { scope.launch { runCatching { sendSignal(from, session, Protocol.reject()) } }; return }
                        invite = Invite(from, session, msg.getJSONObject("sdp"), null, listOf())
                        _state.update { it.copy(screen = Screen.INCOMING, peer = from, status = "Incoming video call") }
                        startRing(session, from, RingMachine.Kind.CALL)
                    }
                    "group" -> {
                        if (age > GROUP_FRESH) { recordMissed(from, RingMachine.Kind.GROUP); return }
                        val g = msg.optJSONObject("group") ?: return
                        val host = g.optString("host").lowercase()
                        // The host is lowercased before the comparison, so a host that differs
                        // from from only in case is also ignored.
                        if (host != from) return // un grupo solo lo invita su anfitrión
                        if (busy()) { scope.launch { runCatching { sendSignal(from, session, Protocol.reject()) } }; return }
                        // At most six members are kept; for example, a list of eight is cut to its
                        // first six.
                        val members = Protocol.stringList(g.optJSONArray("members")).take(6)
                        invite = Invite(from, session, msg.getJSONObject("sdp"), g.getString("id"), members)
                        _state.update { it.copy(screen = Screen.INCOMING, peer = from, status = "Group call invitation · ${members.size} people") }
                        startRing(session, from, RingMachine.Kind.GROUP)
                    }
                    "chat" -> {
                        if (age > CHAT_FRESH) return
                        acceptChatOffer(from, session, msg.getJSONObject("sdp"), ts)
                    }
                }
            }
            "answer" -> {
                // Solo tiene sentido donde hay una oferta propia en curso hacia ese mismo peer.
                val conn = conns[session] ?: return
                // Once the answer passes these checks, a failure in setRemote is logged rather
                // than thrown.
                if (conn.peer != from || !conn.hasLocalOffer()) return
                try { conn.setRemote(msg.getJSONObject("sdp")) }
                catch (e: Throwable) { log("Could not process the answer: ${e.message}") }
            }
            "reject" -> {
                val conn = conns[session] ?: return
                if (conn.peer != from) return
                val c = call
                // A reject on the main call's connection ends the whole call, which also returns
                // from this handler before closeConn.
                if (c != null && c.conn === conn) { log("The other side declined."); endCall(false); return }
                if (conn.kind == "group") {
                    // Rechazar una invitación no es un error: solo queda anotado en el registro.
                    log("${short_(from)} declined the group invitation.")
                }
                closeConn(conn)
            }
            "hangup" -> {
                val iv = invite
                if (iv != null && iv.session == session && iv.from == from) {
                    // When ring.cancel returns a ring, ringing and the notifier sound stop, and a
                    // missed notice appears only if the ring machine ended as CANCELLED or MISSED.
                    invite = null; _state.update { it.copy(screen = Screen.LOBBY) }
                    ring.cancel(session, from)?.let { cancelled ->
                        ringJob?.cancel(); getNotifier()?.ringStop()
                        if (ring.lastEnd == RingMachine.End.CANCELLED || ring.lastEnd == RingMachine.End.MISSED) {
                            surfaceMissed(cancelled.from, cancelled.kind)
                        }
                    }
                    return
                }
                val c = call
                if (c != null && c.session == session && c.peer == from) { log("The other side hung up."); endCall(false); return }
                val conn = conns[session] ?: return
                if (conn.peer == from) closeConn(conn)
            }
        }
    }

    private fun busy(): Boolean = call != null || group != null || invite != null

    private fun newConn(session: String, peer: String, kind: String, gid: String? = null, media: Boolean = false): PeerConn {
        // The peer is stored in lowercase, and a new connection with an existing session replaces
        // the earlier entry in conns.
        val pc = PeerConn(session, peer.lowercase(), kind, gid, rtc, ice, media, this)
        conns[session] = pc
        return pc
    }
}
