package network.unicrium.meet.meet

import android.content.Context
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import network.unicrium.meet.crypto.Ecies
import network.unicrium.meet.crypto.MeetKeys
import network.unicrium.meet.notify.CallNotifier
import network.unicrium.meet.store.ChatStore
import org.json.JSONObject
import org.web3j.utils.Numeric
import org.webrtc.VideoTrack

class MeetEngine(context: Context) : PeerConn.Listener {

    private val appContext = context.applicationContext
    private var notifier: CallNotifier? = null

    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main)

    private val _state = MutableStateFlow(UiState())
    val log: StateFlow<List<String>> = _state.map { it.log }.stateIn(scope, SharingStarted.Eagerly, emptyList())

    val store = ChatStore(appContext)
    private val files = FileManager(this)
    private val rooms = Rooms(this)
    private val channels = Channels(this)
    @Volatile var lastActivity = 0L
    private val signals = ChannelSignals(this)

    // Our own encryption key pair, used to open incoming envelopes.
    lateinit var enc: MeetKeys.EncryptionKey

    // A 1:1 call in progress, and a group room we are in.
    class Call(val conn: PeerConn, val peer: String, val session: String)
    class Group(val gid: String, val host: String, val members: List<String>) {
        val conns = LinkedHashMap<String, PeerConn>()
        val videos = HashMap<String, VideoTrack>()
    }
    var call: Call? = null
    var group: Group? = null

    private suspend fun onFrame(c: PeerConn, text: String) {
        val type = runCatching { JSONObject(text).optString("t") }.getOrNull() ?: return
        if (type != "enc") return // drop anything that is not an encrypted envelope
        // Deliver the inner frame of the envelope; if it will not decrypt, the frame is dropped.
        val inner = runCatching {
            val cipher = Numeric.hexStringToByteArray(JSONObject(text).getString("c"))
            JSONObject(Ecies.decrypt(enc.privateKey, cipher))
        }.getOrNull() ?: return
        when (inner.optString("t")) {
            "g-msg" -> rooms.onFrame(c.peer, inner)
            "c-post" -> channels.onFrame(c.peer, inner)
            "c-sub" -> channels.onFrame(c.peer, inner)
            "c-unsub" -> channels.onFrame(c.peer, inner)
            "c-del" -> channels.onFrame(c.peer, inner)
            "c-state" -> channels.onFrame(c.peer, inner)
            "g-del" -> rooms.onFrame(c.peer, inner)
            "g-leave" -> rooms.onFrame(c.peer, inner)
            "g-state" -> rooms.onFrame(c.peer, inner)
            "g-sync" -> rooms.onFrame(c.peer, inner)
            "sig" -> {
                val peer = c.peer
                signals.receive(peer, inner) { out -> sendFrame(c, out) }
                    ?.let { (addr, intent) -> scope.launch { bot.onIntent(addr, intent) } }
            }
            "chat" -> onChatMessage(c, inner)
            "ack" -> onAck(c, inner)
            "del" -> onDelete(c, inner)
            "del-ack" -> for (id in idList(inner)) store.deleteConfirmed(id, c.peer)
            "file-offer" -> { lastActivity = System.currentTimeMillis(); notifier?.message(c.peer, displayName(c.peer), true); files.onOffer(c, inner) }
            "file-accept" -> files.onAccept(c, inner)
            "file-reject" -> files.onReject(c, inner)
            "file-done" -> files.onDone(c, inner)
            "file-cancel" -> files.onCancel(c, inner)
            "file-sync" -> files.onSync(c, inner)
            "roster" -> onRoster(c, inner)
            "relay"   -> onRelay(c, inner)
            "relayed" -> onRelayed(c, inner)
            "screen" -> onScreenFrame(c, inner)
            "sig-ack" -> signals.onAck(inner)
            "bot-info" -> onBotInfo(c, inner)
            "hello" -> {
                c.sig = inner.optInt("sig") == 1
                c.pq = inner.optInt("pq") == 1
                updateChatStatus()
            }
            "hangup" -> { if (call?.conn === c) { log("The other side hung up."); endCall(false) } }
            "leave" -> if (c.kind == "group") closeConn(c) // a group peer leaving closes its connection
        }
    }

    // Read a bounded list of message ids from a receipt frame.
    private fun idList(m: JSONObject): List<String> {
        val a = m.optJSONArray("ids") ?: return emptyList()
        return (0 until minOf(a.length(), 50)).map { a.optString(it) }.filter { it.isNotEmpty() }
    }

    // Wipe a file message: stop its transfer, forget it and wipe it from the store,
    // then refresh the chat views.
    suspend fun wipe(m: ChatStore.Msg, kind: String) {
        files.cancel(m.id).join()   // wait for the cancelled transfer to stop before wiping
        files.forget(m.id)
        store.wipe(m, kind)
        renderChat()
        group?.let { g -> _state.update { it.copy(convMessages = store.conversation(me, g.gid)) } }
        refreshConversations()
    }
}
