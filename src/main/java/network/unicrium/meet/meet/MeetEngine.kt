/*
 * Runs the chat engine behind Meet for rooms and broadcast channels. Each public action runs
 * through roomAction on the engine's own background scope and returns its Job. It clears
 * roomError, calls Rooms or Channels, then switches to or closes the chat. renderRooms turns both
 * collections into view maps on StateFlows for the UI, and does nothing until me is set.
 * subscribe follows a channel from its '#channel=' link.
 *
 * Drives wallet unlock, on-chain key registration and balance refresh, publishing progress into a
 * UiState flow and a rolling text log. Each public action launches a coroutine on the main thread
 * and moves blocking wallet or chain work to Dispatchers.IO. Failures clear the busy message and
 * are logged instead of thrown.
 *
 * Sets up the app's wallet and calling on one background coroutine scope. The gas check falls back
 * to a faucet claim, which waits for the transaction receipt before refreshing the balance.
 * Transfers report their outcome through a callback. enterReady marks the UI ready, starts the
 * inbox and an ICE refresh loop, loads stored rooms and channels, staggers reconnects to remote
 * channels, and restores files and contacts. keyPair and ice are lateinit, so reading them before
 * they are assigned throws.
 *
 * Builds encrypted signal payloads for other addresses. It resolves each recipient's 65-byte
 * contract key, cached per lowercased address, and optionally a 1184-byte post-quantum key from a
 * registry, cached for a limited time. payload tries the quantum-safe seal first and falls back to
 * plain ECIES. me, contract and enc are lateinit and must be assigned before any lookup or payload
 * call. pqEnsureRegistered publishes this device's post-quantum key and clears its cache entry.
 *
 * Routes call-signaling bodies either over an open chat link or through the on-chain contract, and
 * polls that contract for incoming messages. sendSignal tries carry first and falls back to a
 * contract transaction. startInbox reads messages in order from a position saved in prefs, hands
 * each recent one to handleSignal, and stores the advanced position after each message. contract
 * must be set before either path runs.
 *
 * Turns signalling messages into call state. Encrypted envelopes are decrypted and checked for
 * version 2, then handled by their type "t": an offer opens an incoming invite, an answer
 * completes our own offer, and a reject or hangup tears down a call or connection. The engine
 * holds shared mutable state that these handlers read and change: the pending invite, the 1:1
 * call, the group, and connections keyed by session. The UI sees each change through _state. A
 * pending invite, a call or a group makes the engine busy, and any new call or group offer is then
 * refused with a reject.
 *
 * MeetEngine turns WebRTC peer connection events into UI state, per-peer chat routing, call and
 * group teardown, and encrypted outgoing frames. Each listener callback launches a coroutine on
 * its own scope, so the work runs off the thread that made the callback. Every connection is
 * stored by session in conns. chatConns points each peer at one open chat or call conn, while call
 * and group hold the media conns. Teardown goes through dropConn and then closeConn, which removes
 * the session before anything else so that repeated teardowns stop early. Outgoing frames are
 * sealed to the peer's key in sendFrame.
 *
 * Deletes messages locally or for all recipients, sends stored pending deletes, and tracks which
 * chat is open and sends into it. Messages are read and wiped through the store. Room and channel
 * peers are handed to rooms and channels. 1:1 peers get frames on open connections, or a chat
 * session is started for them. UI state lives in _state, and sendChat depends on the chatPeer that
 * openChat sets there. deleteForAll records pending deletes per recipient, and flushDeletes later
 * reads them back for one peer.
 *
 * Runs the chat side of peer-to-peer calls. A chat session starts when one side sends an offer by
 * signaling and the other answers it. Queued messages are sent once a connection to the peer is
 * open. Pending offers are held per peer and are dropped after fifteen minutes if no connection
 * opens. When both sides offer at once, the comparison of addresses decides whose offer wins.
 * Incoming messages are stored and acknowledged, and each message's status moves only forward from
 * queued to sent, delivered and read.
 *
 * Tracks the one active call, the per-peer chat connections and the pending incoming invite, and
 * publishes everything the UI shows through one MutableStateFlow of UiState. Chat rendering reads
 * the store, then derives a status line from channel, room or direct-connection state.
 * refreshConversations merges stored message rows with room and channel rows into one sorted list.
 * acceptInvite takes the pending invite, silences any ring, and then either joins a group or
 * starts media and answers the offer.
 *
 * Manages incoming-invite ringing, missed-call counting and call teardown for the meeting engine.
 * An invite held in invite is rung by startRing, which asks RingMachine to start and arms ringJob;
 * after ring.timeoutMs that timer takes the prompt down and reports a timeout. declineInvite and
 * stopRing can end the ring earlier. Whenever RingMachine hands back an ended ring whose lastEnd
 * is CANCELLED or MISSED, surfaceMissed bumps the count in _state and posts a notification, and
 * clearMissed resets it. hangup runs endCall on scope, which may send a hangup frame and then
 * closes the connection and returns the UI to the lobby.
 *
 * Manages screen sharing, microphone and camera for the current call or group, keeping a UiState
 * flow in sync. startScreenShare starts the service and capture, puts the screen track on every
 * media connection and announces it with a start time. stopScreenNow undoes these steps and
 * restores the camera. Incoming screen frames update remoteShares, and in a group our share stops
 * when ScreenShare.yields favours the peer's. updateSharer recomputes the displayed sharer after
 * each change.
 *
 * Runs the group-call side of a call. startGroup cleans and checks the invitee addresses, looks up
 * each key, starts local media and opens one outgoing connection per invitee. It then builds all
 * offers at once and posts the invitations in a single batch. acceptGroup joins someone else's
 * group by answering the inviter's offer, and onGroupPeerOpen reacts as each connection opens. The
 * nullable call, group and invite fields hold the active session, and UI changes go out through
 * the shared _state flow.
 *
 * Runs group calls over peer connections. When a member drops, the grid is re-laid out, and the
 * host re-broadcasts the roster. A member that receives a roster from the host offers mesh
 * connections to the other members, and those offers are signed, sealed and sent through the host.
 * The host forwards relay envelopes, still sealed, to the member they are addressed to. The
 * `group` field is the shared state: each method reads it once and returns early when no call is
 * active.
 *
 * Handles meeting signalling and group chat over peer connections. A relayed group signal is
 * decrypted, checked against the group and verified by signature before its offer or answer is
 * applied. Chat text goes as frames over open connections and is saved in the chat store. After
 * each chat send or receive, the UI state's conversation is reloaded from the store.
 *
 * Keeps the meeting's UI state in a StateFlow of UiState that callers observe, and tracks at most
 * one live Group at a time. A group's ordered per-member PeerConns and remote video tracks are
 * turned into the tile list by renderTiles. leaveGroupNow clears the group before anything else,
 * can notify open peers, closes each conn, stops media and returns the screen to LOBBY.
 *
 * Models the state of a call and chat screen as one immutable UiState snapshot, exposed as a
 * StateFlow. The Screen value picks the active view, and Tile entries fill the group-call grid.
 * MeetEngine also implements PeerConn.Listener.
 */
package network.unicrium.meet.meet

import network.unicrium.meet.meet.openChat as openChatNow
import network.unicrium.meet.store.SecureStore
import network.unicrium.meet.store.ContactStore
import android.app.Application
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import java.security.SecureRandom
import java.text.SimpleDateFormat
import java.util.Arrays
import java.util.Date
import java.util.HashMap
import java.util.Locale
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import network.unicrium.meet.chain.Eth
import network.unicrium.meet.chain.MeetApi
import network.unicrium.meet.chain.MeetContract
import network.unicrium.meet.chain.PqConfig
import network.unicrium.meet.chain.PqRegistry
import network.unicrium.meet.crypto.Ecies
import network.unicrium.meet.crypto.MeetKeys
import network.unicrium.meet.crypto.Pq
import network.unicrium.meet.crypto.Sig
import network.unicrium.meet.crypto.WalletCrypto
import network.unicrium.meet.notify.CallNotifier
import network.unicrium.meet.store.ChatStore
import org.json.JSONObject
import org.web3j.crypto.ECKeyPair
import org.web3j.utils.Numeric
import org.webrtc.PeerConnection
import org.webrtc.VideoTrack

/**
 * Hosts Meet's chat: groups ([rooms]) and broadcast channels ([channels]).
 * UI observes [state] (chat) and [roomViews] (room list).
 */
class MeetEngine(private val app: Application) : PeerConn.Listener, FileManager.Host {

    /**
     * Unset until the wallet is unlocked; renderRooms publishes nothing until it is set and
     * compares it with each room owner to fill mine.
     */
    override lateinit var me: String
    /**
     * SupervisorJob keeps one failed launch from cancelling the others, and Main.immediate keeps
     * remoteShares and the other fields on the main thread.
     */
    override val scope: CoroutineScope = CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate)
    internal val _state = MutableStateFlow(UiState())
    val state: StateFlow<UiState> = _state

    // ── Rooms / channels ─────────────────────────────────────────────────────
    internal val roomHost = RoomHost(this)
    val rooms = Rooms(roomHost)
    /**
     * Keyed by gid; renderRooms rebuilds it in full and leaves out rooms marked hidden.
     */
    private val _rooms = MutableStateFlow<Map<String, RoomView>>(emptyMap())
    val roomViews: StateFlow<Map<String, RoomView>> = _rooms
    /** Last room-op failure; null = clear. */
    val roomError = MutableStateFlow<String?>(null)

    /** Create a room with [members] and switch to it. */
    fun createRoom(name: String, members: List<String>): Job = roomAction {
        // The gid comes from the created room's state, since the caller only supplies a name and
        // members.
        val room = rooms.create(name, members)
        showRoom(room.st.gid)
    }

    /** Edit a room's name/members. */
    fun editRoom(gid: String, name: String, members: List<String>): Job = roomAction { rooms.edit(gid, name, members) }

    /** Join a room and show it. */
    fun joinRoom(gid: String): Job = roomAction { rooms.join(gid); showRoom(gid) }

    /** Leave a room and close its chat. */
    fun leaveRoom(gid: String): Job = roomAction { rooms.leave(gid); closeChat() }

    // ── Public broadcast channels ────────────────────────────────────────────
    val channels = Channels(MeetEngineChannelHost(this))
    /**
     * Keyed by cid and rebuilt together with the room map in renderRooms; no channel is filtered
     * out.
     */
    private val _channels = MutableStateFlow<Map<String, ChannelView>>(emptyMap())
    val channelViews: StateFlow<Map<String, ChannelView>> = _channels

    /** Create a broadcast channel and switch to it. */
    fun createChannel(name: String, about: String, mirrors: List<String>): Job = roomAction {
        val ch = channels.create(name, about, mirrors)
        showChannel(ch.cid)
    }

    /** Edit a channel's info. */
    fun editChannel(cid: String, name: String, about: String, mirrors: List<String>): Job =
        roomAction { channels.edit(cid, name, about, mirrors) }

    /** Subscribe by a channel's '#channel=' link; a link that does not parse reports its error. */
    fun subscribe(link: String): Job = roomAction { subscribeLink(link) }

    /** Unsubscribe from a channel and close its chat. */
    fun unsubscribe(cid: String): Job = roomAction { closeChat(); channels.unsubscribe(cid) }

    /** Open a channel's chat, mark it read and connect to it. */
    internal suspend fun showChannel(cid: String) {
        // The "c:" prefix keeps channel chats apart from other peers: cid abc becomes peer
        // "c:abc", and markRead gets the same key.
        _state.update { it.copy(chatPeer = "c:$cid") }
        renderChat()
        markRead("c:$cid")
        channels.connect(cid)
    }

    // ── Display views ──
    internal fun renderRooms() {
        if (!::me.isInitialized) return
        _rooms.value = rooms.all.filter { !it.hidden }.associate { r ->
            r.st.gid to RoomView(
                gid = r.st.gid, name = r.st.name, owner = r.st.owner, members = r.st.members,
                state = r.state, mine = r.st.owner == me, online = rooms.online(r).toSet(),
            )
        }
        // Channels whose st is still null get a view anyway, named "Channel" with an empty about
        // and no mirrors.
        _channels.value = channels.all.associate { c ->
            c.cid to ChannelView(
                cid = c.cid, name = c.st?.name ?: "Channel", about = c.st?.about ?: "",
                owner = c.owner, mirrors = c.st?.mirrors ?: emptyList(),
                mine = c.mine, link = Channels.link(c),
            )
        }
    }

    internal var call: Call? = null
    /**
     * Reading this before it is assigned throws; in unlock that exception is caught and logged
     * like any other error.
     */
    internal lateinit var enc: MeetKeys.EncryptionKey
    internal var group: Group? = null
    private var invite: Invite? = null
    var notifier: CallNotifier? = null

    private val _log = MutableStateFlow<List<String>>(emptyList())
    val log: StateFlow<List<String>> = _log
    private val random = SecureRandom()

    /**
     * Read by pollDelay; volatile so a write from another thread is seen there.
     */
    @Volatile
    var inForeground = false

    @Volatile
    internal var lastActivity = System.currentTimeMillis()

    fun forgetRoom(gid: String): Job = roomAction {
        closeChat()
        rooms.forget(gid)
    }

    /** Opens the chat of room [gid], marks it read and connects to the room. */
    internal suspend fun showRoom(gid: String) {
        // The room chat is keyed as "g:" plus the room id, and markRead gets the same key.
        _state.update { it.copy(chatPeer = "g:$gid") }
        renderChat()
        markRead("g:$gid")
        rooms.connect(gid)
    }

    /** Poll interval: fast while in foreground or anything is active, slower when idle for over 10 minutes. */
    private fun pollDelay(): Long =
        if (!inForeground && call == null && group == null && invite == null)
            /**
             * When idle with no call, group or invite, the last activity decides the delay. After
             * 11 minutes idle, 660000 > 600000 gives 5000 ms; after 5 minutes idle it gives 3000
             * ms.
             */
            if (System.currentTimeMillis() - lastActivity > 600000L) 5000L else 3000L
        else Protocol.POLL_MS

    /** Appends a timestamped line, keeping only the last 200. */
    override fun log(text: String) {
        val s = SimpleDateFormat("HH:mm:ss", Locale.getDefault()).format(Date())
        // Once the log holds 200 lines, appending one drops the oldest.
        _log.update { (it + "[$s] $text").takeLast(200) }
    }

    /** Fresh session id. */
    internal fun newSession(): String {
        // Numeric.toHexString returns "0x" followed by 64 hex characters for these 32 bytes.
        val b = ByteArray(32).also(random::nextBytes)
        return Numeric.toHexString(b)
    }

    /** Short address to show. */
    private fun short(a: String) = if (a.length > 10) a.take(6) + "…" + a.takeLast(4) else a

    fun unlock(phrase: String) = scope.launch {
        try {
            _state.update { it.copy(busy = "Opening the wallet…") }
            withContext(Dispatchers.IO) { unlockWith(phrase) }
            _state.update { it.copy(address = meChecksum) }
            log("Address: $meChecksum")
            // This starts its own coroutine, so unlock continues without waiting for the balance.
            refreshBalance()
            ensureGas()
            val onChain = withContext(Dispatchers.IO) { registeredPubkey() }
            // This compares byte contents; a null on-chain key makes it false, so the key counts
            // as unregistered.
            val reg = Arrays.equals(onChain, enc.publicKey)
            _state.update { it.copy(registered = reg, busy = null) }
            if (reg) enterReady() else log("Your Meet key is not registered on chain yet.")
        } catch (e: Exception) {
            _state.update { it.copy(busy = null) }
            log("Error: ${e.message}")
        }
    }

    fun register() = scope.launch {
        try {
            _state.update { it.copy(busy = "Registering key…") }
            withContext(Dispatchers.IO) { registerKey() }
            log("Key registered.")
            _state.update { it.copy(registered = true, busy = null) }
            enterReady()
        } catch (e: Exception) {
            _state.update { it.copy(busy = null) }
            log("Registration failed: ${e.message}")
        }
    }

    fun refreshBalance() = scope.launch {
        // A failed fetch is swallowed, leaving the previous balance in place.
        runCatching { withContext(Dispatchers.IO) { fetchBalance() } }
            .onSuccess { b -> _state.update { it.copy(balance = b) } }
    }


    /**
     * Holds the ICE refresh loop so that a repeated enterReady can cancel the old loop first.
     */
    private var iceJob: Job? = null

    /** Set once an identity is loaded. */
    internal lateinit var keyPair: ECKeyPair
    /** The wallet address in checksum case; me is its lowercase form. */
    internal lateinit var meChecksum: String
    /** The chain node's client. */
    internal val eth = Eth()

    internal val api = MeetApi()

    /** ICE servers, refreshed every half hour. */
    internal lateinit var ice: List<PeerConnection.IceServer>

    /** Make sure the wallet holds at least 0.1 UNM for gas, claiming it from
     *  the faucet if not. */
    private suspend fun ensureGas() {
        val bal = withContext(Dispatchers.IO) {
            eth.balance(meChecksum)
        }
        // An equal balance counts as enough, so a wallet holding exactly 0.1 UNM makes no claim.
        if (bal >= Eth.parseUnm("0.1")) return
        claimFaucetNow()
    }

    /** Manual faucet claim. */
    fun claimFaucet(): Job = scope.launch { claimFaucetNow() }

    private suspend fun claimFaucetNow() {
        try {
            log("Requesting UNM for gas from the faucet\u2026")
            // The claim and the receipt wait run in sequence, so the balance refresh below only
            // happens after waitReceipt returns.
            val r = withContext(Dispatchers.IO) {
                val result = api.claimFaucet(keyPair)
                eth.waitReceipt(result.txHash)
                result
            }
            log("${r.amount} UNM received.")
            refreshBalance()
        } catch (e: Exception) {
            // Exceptions are logged and not rethrown, so a failed claim does not fail ensureGas or
            // the launched job.
            log("Faucet: ${e.message}")
        }
    }

    fun sendUnm(to: String, amount: String, done: (String) -> Unit): Job = scope.launch {
        // The try is used as an expression, so done receives either the hash message or the
        // failure text, and it runs on the scope's Default dispatcher.
        val message = try {
            val txHash = withContext(Dispatchers.IO) {
                sendUnmHash(to, Eth.parseUnm(amount))
            }
            refreshBalance()
            "Sent $amount UNM: $txHash"
        } catch (e: Exception) {
            "Send failed: ${e.message}"
        }
        done(message)
    }

    /** Enter the app: bring up calling, then listen for calls and messages. */
    private fun enterReady() {
        _state.update { it.copy(ready = true) }
        startInbox()
        // Cancelling first keeps a second call from leaving two refresh loops running.
        iceJob?.cancel()
        iceJob = scope.launch {
            while (isActive) {
                // 30 * 60 * 1000 = 1,800,000 ms, which is half an hour; the first refresh comes
                // only after this wait.
                delay(30 * 60 * 1000L)
                // A failed fetch is dropped and ice keeps its previous list.
                runCatching { withContext(Dispatchers.IO) { readIceServers() } }
                    .onSuccess { ice = it }
            }
        }
        // Persisted conversations: rooms and channels.
        rooms.load()
        channels.load()
        // Reconnect to up to five remote channels.
        channels.all.filter { !it.mine }.take(5).forEachIndexed { i, c ->
            // With at most five remote channels, the delays are 2, 4, 6, 8 and 10 seconds.
            scope.launch { connectAfterDelay(i, c) }
        }
        renderRooms()
        refreshConversations()
        files.restore()
        scope.launch {
            // Catching Throwable sends even errors from contact loading to the log.
            try { loadContacts() }
            catch (t: Throwable) { log("Could not open contacts: ${t.message}") }
        }
        // Register the post-quantum key in the background after a short delay.
        scope.launch { delay(3_000); pqEnsureRegistered() }
        log("Listening for calls and messages.")
    }

    internal fun fetchIce(): List<PeerConnection.IceServer> {
        return api.iceServers().map { s ->
            val b = PeerConnection.IceServer.builder(s.urls)
            s.username?.let { b.setUsername(it) }
            s.credential?.let { b.setPassword(it) }
            b.createIceServer()
        }
    }


    // Identity & chain
    internal lateinit var contract: MeetContract
    internal var pq: PqConfig? = null
    internal var pqReg: PqRegistry? = null

    /** Address → registered public key. */
    private val pubkeys = ConcurrentHashMap<String, ByteArray>()

    // Upper bound for a signal payload: 384 words (12,288 bytes), where the contract's gas formula
    // stops shrinking its per-payload term.
    private val MAX_PAYLOAD: Int = 12_288

    /** Looks up the public key [addr] registered with the contract, cached per address. */
    internal suspend fun pubkey(addr: String): ByteArray {
        // Lowercasing makes differently cased spellings of one address share a cache entry and a
        // contract query.
        val a = addr.lowercase()
        pubkeys[a]?.let { return it }
        val pk = withContext(Dispatchers.IO) { contract.pubkey(a) }
        // A key of any other size throws IllegalArgumentException and is not cached, so the next
        // call asks the contract again.
        require(pk.size == 65) { "${short(a)} is not registered with Meet yet" }
        pubkeys[a] = pk
        return pk
    }

    /** Builds the on-chain payload for [to]: quantum-safe when their post-quantum key is known and the result fits. */
    private suspend fun payload(to: String, body: JSONObject): ByteArray {
        val plain = Protocol.signal(body)
        // When the sealed result exceeds MAX_PAYLOAD, takeIf yields null and control falls through
        // to ECIES instead of failing.
        pqKeyForSending(to)?.let { peerPq ->
            val wrapped = Ecies.seal(pubkey(to), peerPq, plain)
                .takeIf { it.size <= MAX_PAYLOAD }
            if (wrapped != null) return wrapped
        }
        val ecies = Ecies.encrypt(pubkey(to), plain)
        require(ecies.size <= MAX_PAYLOAD) {
            "This signal is too large for the contract (${ecies.size} > $MAX_PAYLOAD bytes)"
        }
        return ecies
    }

    /** The post-quantum public key of [addr] (1184 bytes), or null if none is registered or the lookup fails. */
    private suspend fun pqKey(addr: String): ByteArray? {
        val reg = pqReg ?: return null
        val a = addr.lowercase()
        // Cached briefly: five minutes for a key, thirty seconds for a miss.
        val hit = pqKeys[a]
        // For example, a miss fetched 20 s ago is returned as null, but at 31 s it is fetched
        // again; a found key is reused for up to 300,000 ms.
        if (hit != null && System.currentTimeMillis() - hit.second <
            (if (hit.first != null) 5 * 60_000L else 30_000L)) return hit.first
        // A failed lookup and a key that is not 1184 bytes are both cached as a miss.
        val fresh = runCatching {
            withContext(Dispatchers.IO) { pqKeyOf(reg, a) }
        }.getOrNull()?.takeIf { it.size == Pq.PUBLIC_KEY_SIZE }
        pqKeys[a] = fresh to System.currentTimeMillis()
        return fresh
    }

    /** Address → (post-quantum key or null, time it was fetched). */
    private val pqKeys = ConcurrentHashMap<String, Pair<ByteArray?, Long>>()

    /**
     * Yields null unless the config enables sending, which leaves payload with ECIES only.
     */
    private suspend fun pqKeyForSending(to: String): ByteArray? =
        if (pq?.send == true) pqKey(to) else null

    /** Registers this device's post-quantum public key unless the registry already holds it. */
    private suspend fun pqEnsureRegistered() {
        val reg = pqReg ?: return
        try {
            val mine = withContext(Dispatchers.Default) { Pq.keys(enc.privateKey).publicKey }
            if (pqKey(me)?.contentEquals(mine) == true) return
            withContext(Dispatchers.IO) { registerPqKey(reg, mine) }
            // Dropping the entry stops a cached miss or old key from being served until it
            // expires.
            pqKeys.remove(me)
            log("Quantum-safe encryption key registered.")
        } catch (e: Exception) {
            log("Quantum-safe key not registered yet: ${e.message}")
        }
    }


    internal val prefs: SharedPreferences = app.getSharedPreferences("meet", Context.MODE_PRIVATE)

    private var pollJob: Job? = null

    /** Open chat links, keyed by the lowercased peer address. */
    internal val chatConns = HashMap<String, PeerConn>()

    /** Acknowledged in-band signals over chat links. */
    private val signals = ChannelSignals()

    /** Send a call-signaling body to [to]. Returns "" if the chat link took it,
     *  otherwise the body goes on chain. */
    internal suspend fun sendSignal(to: String, session: String, body: JSONObject): String {
        // An empty result means no transaction was sent.
        if (carry(to, session, body)) return ""
        val bs = payload(to, body)
        return withContext(Dispatchers.IO) { sendSignalTx(to, session, bs) }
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
            var latest = runCatching { withContext(Dispatchers.IO) { inboxCount() } }.getOrDefault(-1L)
            while (latest < 0) {
                delay(Protocol.POLL_MS)
                latest = runCatching { withContext(Dispatchers.IO) { inboxCount() } }.getOrDefault(-1L)
            }
            val saved = prefs.getLong(lastKey(), -1)
            // Without a saved position, only messages from the last two minutes are handled.
            val since = if (saved in 0..latest) 0L else System.currentTimeMillis() - Protocol.FIRST_RUN_LOOKBACK_MS
            // At most the last 32 messages are replayed. For example, saved 10 and latest 100
            // start at 68, and no saved position with latest 5 starts at 0.
            var from = if (saved in 0..latest) maxOf(saved, latest - 32) else maxOf(0L, latest - 32)
            var failures = 0

            while (isActive) {
                try {
                    val head = withContext(Dispatchers.IO) { inboxCount() }
                    while (from < head) {
                        val got = runCatching { withContext(Dispatchers.IO) { inboxMessage(from) } }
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


    companion object {
        /**
         * These ages are measured from the message's ts. A call offer stamped 61 seconds ago is
         * over 60,000 ms and is recorded as missed, while a chat offer is accepted for up to
         * 900,000 ms (15 minutes).
         */
        private const val FRESH = Protocol.RING_OFFER_TTL_MS
        private const val GROUP_FRESH = Protocol.RING_OFFER_TTL_MS
        private const val CHAT_FRESH = Protocol.CHAT_OFFER_TTL_MS
    }

    enum class Screen { LOBBY, INCOMING, CALL, GROUP }

    /** Media and peer-connection factory shared by every connection; VideoView renders with its egl. */
    val rtc = Rtc(app)
    /**
     * newConn registers each connection here. Answer, reject and hangup find a connection by
     * session and then check that its peer is the sender.
     */
    val conns = HashMap<String, PeerConn>()      // session → PeerConn


    internal class Call(val conn: PeerConn, val peer: String, val session: String)

    /** Descifra el sobre y descarta lo que no sea de la versión 2 del protocolo. */
    private suspend fun handleSignal(from: String, session: String, bs: ByteArray, ts: Long) {
        /**
         * Any decryption or JSON failure gives null, and the envelope is dropped without a log
         * entry.
         */
        val msg = runCatching { JSONObject(Ecies.decrypt(enc.privateKey, bs)) }.getOrNull() ?: return
        if (msg.optInt("v") != Protocol.VERSION) return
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
                        _state.update { it.copy(screen = Screen.INCOMING, incomingFrom = from, incomingLabel = "Incoming video call") }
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
                        val members = Protocol.stringList(g.optJSONArray("members")).take(Protocol.MAX_GROUP)
                        invite = Invite(from, session, msg.getJSONObject("sdp"), g.getString("id"), members)
                        _state.update { it.copy(screen = Screen.INCOMING, incomingFrom = from, incomingLabel = "Group call invitation · ${members.size} people") }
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
                    log("${short(from)} declined the group invitation.")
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
                        ringJob?.cancel(); notifier?.ringStop()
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

    internal fun newConn(session: String, peer: String, kind: String, gid: String? = null, media: Boolean = false): PeerConn {
        // The peer is stored in lowercase, and a new connection with an existing session replaces
        // the earlier entry in conns.
        val pc = PeerConn(session, peer.lowercase(), kind, gid, rtc, ice, media, this)
        conns[session] = pc
        return pc
    }


    internal val store = ChatStore(app)

    val files = FileManager(app, this, store)

    // FileManager.Host: what file transfers need from the engine.
    override val groupId: String? get() = group?.gid
    override fun chatConn(peer: String): PeerConn? = chatConns[peer]
    override fun onHistoryChanged() { renderChat(); refreshConversations() }
    override fun groupConns(): List<PeerConn> = group?.conns?.values?.toList() ?: emptyList()

    /**
     * Entries are keyed by peer address. Removing one when that peer's conn closes triggers
     * updateSharer.
     */
    private val remoteShares = HashMap<String, Long>()

    /** Group media mesh: one [PeerConn] (kind "group") per member. */
    internal class Group(val gid: String, val host: String, val members: List<String>) {
        val conns = LinkedHashMap<String, PeerConn>() // peer → conn
        val videos = HashMap<String, VideoTrack>()    // peer → remote video track
    }

    internal fun closeConn(c: PeerConn) {
        // Removing the session first makes closeConn idempotent: a second call for the same conn
        // returns here before it touches files, chat slots or the group.
        if (conns.remove(c.session) == null) return
        files.onConnClosed(c)
        if (remoteShares.remove(c.peer) != null) updateSharer()
        // The identity check means a newer conn that already holds this peer's chat slot is left
        // in place.
        if (chatConns[c.peer] === c) {
            chatConns.remove(c.peer)
            restoreChat(c)
        }
        c.close()
        // Only the conn currently registered for this member of the group mesh reports the member
        // as gone. A stale group conn for the same peer does not.
        if (c.kind == "group" && group?.conns?.get(c.peer) === c)
            onGroupPeerGone(c.peer)
        updateChatStatus()
    }

    /** A chat peer's data conn is gone; another open one (if any) reclaims the slot. */
    private fun restoreChat(c: PeerConn) {
        // This takes the first other open conn of kind chat or call for the same peer. If there is
        // none, the peer's chat slot stays empty.
        val other = conns.values.firstOrNull {
            it !== c && it.peer == c.peer && it.open &&
                    (it.kind == "chat" || it.kind == "call")
        }
        if (other != null) chatConns[c.peer] = other
    }

    // ── PeerConn.Listener ──────────────────────────────────────────────────

    override fun onOpen(c: PeerConn) {
        scope.launch { onOpenPeer(c) }
    }

    override fun onClose(c: PeerConn) {
        scope.launch {
            files.onConnClosed(c)
            if (chatConns[c.peer] === c) {
                chatConns.remove(c.peer)
                restoreChat(c)
            }
            updateChatStatus()
            // Short grace period before the conn is dropped.
            if (c.kind != "group" && call?.conn !== c) return@launch
            delay(1_500)
            dropConn(c, "the other side left")
        }
    }

    private suspend fun dropConn(c: PeerConn, why: String) {
        // After the delay, the conn may already have been closed or replaced, so dropConn does
        // nothing in that case.
        if (conns[c.session] !== c) return  // already cleaned up
        // The active call's conn is torn down through endCall(notify = true) rather than through
        // closeConn.
        if (call?.conn === c) { log("Call ended: $why."); endCall(notify = true); return }
        if (c.kind == "group") log("${displayName(c.peer)} dropped out of the group: $why.")
        closeConn(c)
    }

    override fun onMessage(c: PeerConn, text: String) {
        scope.launch { onFrame(c, text) }
    }

    override fun onBinary(c: PeerConn, bytes: ByteArray) {
        scope.launch { files.onChunk(c, bytes) }
    }

    override fun onRemoteVideo(c: PeerConn, track: VideoTrack) {
        scope.launch {
            when {
                // Video from the call conn becomes remoteVideo. Video from a group conn is stored
                // per peer and the tiles are redrawn. Tracks from any other conn are ignored.
                call?.conn === c -> _state.update {
                    it.copy(
                        remoteVideo = track
                    )
                }
                c.kind == "group" -> group?.let {
                    it.videos[c.peer] = track
                    renderTiles()
                }
            }
        }
    }

    override fun onState(c: PeerConn, state: PeerConnection.PeerConnectionState) {
        scope.launch {
            if (call?.conn === c) {
                val text = when (state) {
                    PeerConnection.PeerConnectionState.CONNECTING -> "Connecting…"
                    PeerConnection.PeerConnectionState.CONNECTED -> "Connected"
                    PeerConnection.PeerConnectionState.DISCONNECTED -> "Connection lost"
                    PeerConnection.PeerConnectionState.FAILED -> "Failed"
                    PeerConnection.PeerConnectionState.CLOSED -> "Closed"
                    else -> state.name
                }
                _state.update { it.copy(callStatus = text) }
            }
            if (state == PeerConnection.PeerConnectionState.FAILED ||
                state == PeerConnection.PeerConnectionState.DISCONNECTED
            ) {
                // Give the connection time to recover; drop it only if it is
                // still the same conn in the same state afterwards.
                val grace = if (state == PeerConnection.PeerConnectionState.FAILED) 5_000L else 20_000L
                // A FAILED conn waits 5 s and a DISCONNECTED conn waits 20 s. For example, a conn
                // that goes DISCONNECTED and is CONNECTED again 10 s later is kept.
                delay(grace)
                // Both checks must still hold: the same conn object is registered and it is in the
                // same state as before the wait.
                if (conns[c.session] !== c || c.pc.connectionState() != state) return@launch
                dropConn(c, "connection lost")
            }
        }
    }

    // ── data frames ────────────────────────────────────────────────────────

    /** Every PeerConn frame is ENCRYPTED: {t:"enc", c:hex(ECIES)} sealed to the
     *  recipient's public key; transports see only {t:"enc"} blobs. */
    override suspend fun sendFrame(c: PeerConn, inner: JSONObject): Boolean {
        if (!c.open) return false
        val pk = pubkey(c.peer)
        // PQ-hybrid unless the conn is known not to be PQ; unknown (null) still attempts.
        val pq = if (c.pq == false) null else pqKeyForSending(c.peer)
        val blob = Numeric.toHexString(Ecies.seal(pk, pq, inner.toString()))
        // Returns what c.send reports. The result is false without sending when the conn was not
        // open.
        return c.send(JSONObject().put("t", "enc").put("c", blob).toString())
    }



    /** Bots' self-descriptions (bot-info frames), by peer; the chat screen offers their commands. */
    private val _bots = MutableStateFlow<Map<String, BotInfo>>(emptyMap())
    val bots: StateFlow<Map<String, BotInfo>> = _bots

    private fun onBotInfo(c: PeerConn, m: JSONObject) {
        val info = BotInfo(m.optString("name"), m.optString("about"), Protocol.stringList(m.optJSONArray("commands")))
        _bots.update { it + (c.peer to info) }
    }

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
                signals.receive(c.peer, inner) { out -> sendFrame(c, out) }
                    ?.let { (session, m) -> scope.launch { onFrameSignal(c, session, m) } }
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
        group?.let { g -> _state.update { it.copy(groupMessages = store.conversation(me, g.gid)) } }
        refreshConversations()
    }

    // ────────────────────────── Public API ──────────────────────────

    /** Delete one message here only. */
    fun deleteForMe(id: String): Job = scope.launch {
        val m = store.get(id) ?: return@launch
        wipe(m, "gone")   // only removed here, nobody else is told
    }

    /** Delete one here + instruct every recipient it reached to delete theirs too. Rooms and
     *  channels hand this to their own handling. Recipients that aren't connected right now keep
     *  a pending delete and get a chat session started. */
    fun deleteForAll(id: String): Job = scope.launch {
        val m = store.get(id) ?: return@launch
        // drop(2) strips the first two characters of the peer before handing off to rooms or
        // channels.
        if (Rooms.isRoom(m.peer)) { rooms.deleteForAll(m.peer.drop(2), id); return@launch }
        if (Channels.isChannel(m.peer)) { channels.deleteForAll(m.peer.drop(2), id); return@launch }
        // Only this user's outgoing messages that are not yet deleted continue. The fallback below
        // targets m.peer only when it is exactly 42 characters long.
        if (m.dir != "out" || store.isDeleted(m)) return@launch
        // Recipients we actually delivered to; if none yet (still queued), nobody has it.
        val targets = if (m.status == "queued") emptyList()
                      else store.recipients(id).ifEmpty { if (m.peer.length == 42) listOf(m.peer) else emptyList() }
        wipe(m, "deleted")
        // The pending delete is recorded for every target, whether or not it is connected right
        // now.
        store.addPendingDelete(me, id, targets)   // pend for the recipients
        val open = conns.values.filter { it.open && it.peer in targets }
        open.forEach { sendFrame(it, Protocol.del(listOf(id))) }
        // For example, with targets [A, B] and only A open, A gets a del frame and B gets a chat
        // session started.
        targets.filterNot { t -> open.any { it.peer == t } }.forEach { ensureChatSession(it) }
    }

    /** Send every pending delete for [c]'s peer, in batches of 50 ids. */
    internal suspend fun flushDeletes(c: PeerConn) {
        // 120 pending ids go out as frames of 50, 50 and 20, and an empty list sends nothing.
        for (batch in store.pendingDeletes(me, c.peer).chunked(50))
            sendFrame(c, Protocol.del(batch))
    }

    /** Execute incoming delete instructions — only from the peer who originally sent them. */
    private suspend fun onDelete(c: PeerConn, inner: JSONObject) {
        val ids = idList(inner)
        for (id in ids) {
            val m = store.get(id) ?: continue
            // An id is wiped only if the message is this user's, is a 1:1 incoming message sent by
            // c.peer (the sender is lowercased, c.peer is not), and is not already deleted.
            // Unknown ids are skipped.
            if (m.owner == me && !Rooms.isRoom(m.peer) && !Channels.isChannel(m.peer) && m.dir == "in" && m.from.lowercase() == c.peer && !store.isDeleted(m))
                wipe(m, "deleted")
        }
        // Always acknowledge the received ids.
        sendFrame(c, Protocol.delAck(ids))
    }

    /** Enter the chat with [peer]. */
    fun openChat(peer: String): Job = scope.launch { openChatNow(peer) }

    /** Leave an in-chat session, return to the conversation list. */
    fun closeChat(): Job = scope.launch {
        // The peer and the chat list are cleared together.
        _state.update { it.copy(chatPeer = null, chatMessages = emptyList()) }
        refreshConversations()
    }

    /** Send [text] (trimmed, at most 4000 chars) to the open chat. 1:1 messages are stored as
     *  queued first, then delivered if a session is open, else a session is started. */
    fun sendChat(text: String): Job = scope.launch {
        val peer = _state.value.chatPeer ?: return@launch
        // Trimming comes first, so "  hi  " becomes "hi". A 5000-character body keeps its first
        // 4000, and input that is only whitespace stops at the next check.
        val body = text.trim().take(4000)
        if (body.isEmpty()) return@launch
        if (Rooms.isRoom(peer)) { rooms.send(peer.drop(2), body); return@launch }
        if (Channels.isChannel(peer)) { channels.post(peer.drop(2), body); return@launch }
        val m = ChatStore.Msg(UUID.randomUUID().toString(), me, peer, me, "out", System.currentTimeMillis(), "queued", body)
        // The message is stored as queued before any network step, so renderChat can show it even
        // while no session is open.
        store.put(m)
        renderChat()
        val c = chatConns[peer]
        // A connection from chatConns is used only if it is open. Otherwise a session is started
        // for the peer.
        if (c != null && c.open) deliver(c, m) else ensureChatSession(peer)
    }


    // --- chat ---
    /**
     * An entry is removed by flushChat, by a failed offer, by an answer that wins a simultaneous
     * offer, or by the fifteen-minute timeout.
     */
    internal val pendingChatOffers = HashMap<String, PeerConn>()      // peer -> chat session being opened

    /** Deliver one message over an open chat connection. */
    private suspend fun deliver(c: PeerConn, m: ChatStore.Msg) {
        // The status becomes sent only when the frame goes out; otherwise the stored status stays
        // as it was.
        if (sendFrame(c, Protocol.chat(m.id, m.ts, m.text))) {
            store.setStatus(m.id, "sent")
            renderChat()
        }
    }

    override suspend fun ensureChatSession(peer: String) {
        val pend = pendingChatOffers[peer]
        // A new offer is skipped only if the pending one still has a live session and is under
        // fifteen minutes old.
        if (pend != null && conns.containsKey(pend.session)
            && System.currentTimeMillis() - pend.created < Protocol.CHAT_OFFER_TTL_MS) return // fresh
        // If the peer's key cannot be found, the method returns before any connection is created.
        try { pubkey(peer) } catch (e: Exception) { log(e.message ?: "not registered"); return }
        val s = newSession(); val c = newConn(s, peer, "chat")
        pendingChatOffers[peer] = c
        updateChatStatus()
        try {
            val offer = c.createOffer()
            sendSignal(peer, c.session, Protocol.offer("chat", offer))
            log("${short(peer)}: chat connection requested.")
        } catch (e: Exception) {
            log("Could not open the chat connection: ${e.message}")
            pendingChatOffers.remove(peer); closeConn(c); return
        }
        scope.launch {
            // Drop the offer again if it never led to an open connection.
            delay(Protocol.CHAT_OFFER_TTL_MS)
            // The identity check means a newer offer that has replaced this entry is not dropped
            // by an older timer.
            if (!c.open && pendingChatOffers[peer] === c) {
                pendingChatOffers.remove(peer)
                closeConn(c)
                updateChatStatus()
            }
        }
    }

    private suspend fun acceptChatOffer(from: String, session: String, sdp: JSONObject, ts: Long) {
        val existing = chatConns[from]
        if (existing?.open == true) {
            // A connected chat is kept unless the incoming offer is newer than the time the chat
            // opened.
            if (existing.pc.connectionState() === PeerConnection.PeerConnectionState.CONNECTED) {
                if (ts > existing.openedAt && existing.kind == "chat") closeConn(existing)
                else return
            } else if (existing.kind == "chat") {
                closeConn(existing)
            }
        }
        val pend = pendingChatOffers[from]
        // A simultaneous offer is any incoming offer stamped no more than 20 s before ours was
        // created. For example, ours was created at 100000 and the incoming one is at 85000; 85000
        // > 80000, so the offers count as simultaneous.
        if (pend != null && conns.containsKey(pend.session) && ts > pend.created - 20_000) {
            // Both sides offered at once: the lower address keeps its own offer.
            if (me < from) return
            // The peer with the higher address drops its own pending offer and answers the
            // incoming one.
            closeConn(pend); pendingChatOffers.remove(from)
        }
        val c = newConn(session, from, "chat")
        try {
            val answer = c.createAnswer(sdp)
            sendSignal(from, session, Protocol.answer(answer))
        } catch (e: Exception) {
            log("Could not answer the chat: ${e.message}")
            closeConn(c)
        }
    }

    internal suspend fun flushChat(peer: String) {
        pendingChatOffers.remove(peer)
        val c = chatConns[peer] ?: return
        for (m in store.queued(me, peer)) deliver(c, m)
        if (_state.value.chatPeer == peer) markRead(peer)
    }

    private suspend fun onChatMessage(c: PeerConn, m: JSONObject) {
        val id = m.optString("id"); val txt = m.optString("text", "")
        // Frames without an id or a text field are ignored.
        if (id.isEmpty() || !m.has("text")) return
        if (m.has("gid")) { onGroupChat(c, m); return }
        // A message whose id is already stored is dropped, so a resent frame is not stored twice.
        if (store.exists(id)) return
        // Text is cut to 4000 characters, and a missing timestamp falls back to the local clock.
        store.put(ChatStore.Msg(id, me, c.peer, c.peer, "in", m.optLong("ts", System.currentTimeMillis()), "delivered", txt.take(4000)))
        sendFrame(c, Protocol.ack(id, "delivered"))
        lastActivity = System.currentTimeMillis()
        if (_state.value.chatPeer == c.peer && inForeground) markRead(c.peer)
        else {
            log("New message: ${short(c.peer)}")
            notifier?.message(c.peer, displayName(c.peer), false)
        }
        renderChat()
        refreshConversations()
    }

    private fun onAck(c: PeerConn, a: JSONObject) {
        val id = a.optString("id"); val s = a.optString("s")
        val m = store.get(id) ?: return
        if (m.dir != "out" || m.peer != c.peer || store.isDeleted(m)) return
        // Unknown statuses rank 0. For example, a read ack for a delivered message (3 > 2) updates
        // it, while a late delivered ack after read is ignored.
        val rank = mapOf("queued" to 0, "sent" to 1, "delivered" to 2, "read" to 3)
        if ((rank[s] ?: 0) > (rank[m.status] ?: 0)) { store.setStatus(m.id, s); renderChat() }
    }

    internal suspend fun markRead(peer: String) {
        val c = chatConns[peer]
        for (m in store.conversation(me, peer)) {
            if (m.dir != "in" || m.status == "read" || store.isDeleted(m)) continue
            store.setStatus(m.id, "read")
            // The local status changes even without an open connection, but the read ack is sent
            // only over an open one.
            if (c != null && c.open) sendFrame(c, Protocol.ack(m.id, "read"))
        }
        renderChat()
    }


    /**
     * Does nothing when no chat is open, and refreshes the status line after the messages so both
     * match.
     */
    internal fun renderChat() {
        val peer = _state.value.chatPeer ?: return
        _state.update { it.copy(
            chatMessages = store.conversation(me, peer)) }
        updateChatStatus()
    }

    internal fun updateChatStatus() {
        // Runs before the early return, so rooms refresh even when no chat is open.
        renderRooms()

        val peer = _state.value.chatPeer ?: return
        if (Channels.isChannel(peer)) {
            // drop(2) strips the two-character prefix, e.g. "c:abc" becomes "abc", matching the
            // "c:${ch.cid}" ids built in refreshConversations.
            val ch = channels.get(peer.drop(2)) ?: return
            val status = if (ch.mine)
                "${ch.readers.size} subscribers · ${channels.connectedReaders(ch.cid)} connected"
            else if (channels.online(ch)) "connected · posts verified by signature"
            else "offline/waiting for the owner or a mirror"
            _state.update { it.copy(chatStatus = status) }
            return
        }
        if (Rooms.isRoom(peer)) {
            val r = rooms.get(peer.drop(2)) ?: return
            val status = when (r.state) {
                "joined" -> "connected to ${rooms.online(r).size} of ${rooms.others(r).size} · end-to-end encrypted"
                "left" -> "you left this group"
                "removed" -> "you are no longer a member"
                else -> "invitation"
            }
            _state.update { it.copy(chatStatus = status) }
            return
        }
        // An open connection takes priority over a pending offer; open with sig false gives
        // "connected · end-to-end encrypted".
        val open = chatConns[peer]?.open == true
        val sig = chatConns[peer]?.sig == true
        val status = if (open) "connected · end-to-end encrypted" +
            (if (sig) " · calls leave no trace on chain" else "")
            else if (pendingChatOffers.containsKey(peer)) "offline/waiting · delivered when the other side opens Meet"
            else "offline"
        _state.update { it.copy(chatStatus = status) }
    }

    /** Recompute the conversation list from the store. */
    fun refreshConversations() = scope.launch {
        // me is lateinit, so nothing is listed until it has been set.
        if (!::me.isInitialized) return@launch
        val roomList = rooms.all.filter { !it.hidden }
        // Drops channel rows whose channel is gone and room rows with no visible room; the preview
        // adds "You: " before take(40), so the prefix counts toward the 40 characters.
        val rows = store.conversations(me)
            .filter { !(Channels.isChannel(it.first.peer) && channels.get(it.first.peer.drop(2)) == null) }
            .filter { !Rooms.isRoom(it.first.peer) || roomList.any { r -> "g:${r.st.gid}" == it.first.peer } }
            .map { (m, unread) ->
                ConversationRow(
                    m.peer,
                    ((if (m.dir == "out") "You: " else "") +
                        (if (store.isDeleted(m)) "This message was deleted"
                        else if (FileManager.isFile(m.text))
                            "📎 ${FileManager.meta(m.text).optString("name")}"
                        else Emotes.plain(m.text)).take(40)),
                    m.ts, unread)
            }
        // Invited rooms always get a row with unread 1; other rooms only when no message row
        // exists.
        val groups = roomList
            .filter { r -> r.state == "invited" || rows.none { it.peer == "g:${r.st.gid}" } }
            .map { r ->
            ConversationRow("g:${r.st.gid}",
                if (r.state == "invited") "Invitation · tap to answer" else "${r.st.members.size} members",
                r.st.ts, if (r.state == "invited") 1 else 0)
        }
        val chans = channels.all
            .filter { ch -> rows.none { it.peer == "c:${ch.cid}" } }
            .map { ch ->
            ConversationRow("c:${ch.cid}",
                ch.st?.about?.take(40)?.ifEmpty { "Channel" } ?: "Waiting for the channel…",
                ch.st?.ts ?: ch.added, 0)
        }
        // distinctBy keeps the first row per peer, so group and channel rows win over store rows;
        // the result is then sorted newest first.
        val list = (groups + chans + rows)
            .distinctBy { it.peer }
            .sortedByDescending { it.ts }
        _state.update { it.copy(conversations = list) }
    }

    // ── calls ────────────────────────────────────────────────────────────
    fun startCall(peer: String) = scope.launch {
        // Calls are refused until the key is enabled.
        if (runCatching { SecureStore.loadMnemonic(app) }.getOrNull() == null) {
            log("Enable your key first: sign in or restore your recovery phrase in the Unicrium app.")
            return@launch
        }
        startCallFlow(peer)
    }

    fun acceptInvite() = scope.launch {
        val inv = invite ?: return@launch
        invite = null
        // If a ring is active for this invite, silence it.
        val ringed = ring.accept(inv.session)
        if (ringed != null) {
            ringJob?.cancel()
            notifier?.ringStop()
            // If cancelled while waiting, show a missed-call banner.
            if (ring.lastEnd == RingMachine.End.CANCELLED || ring.lastEnd == RingMachine.End.MISSED)
                surfaceMissed(ringed.from, ringed.kind)
        }
        // Group invites take their own path only after the ring is handled.
        if (inv.gid != null) { acceptGroup(inv); return@launch }
        try {
            rtc.startMedia()
            val conn = newConn(inv.session, inv.from, "call", media = true)
            call = Call(conn, inv.from, inv.session)
            _state.update { it.copy(screen = Screen.CALL, callPeer = inv.from,
                callStatus = "Connecting…", remoteVideo = null, localVideo = rtc.localVideo,
                micOn = true, camOn = true) }
            // The answer is built from the invite's SDP after the screen switches to CALL, so
            // "Connecting…" shows during negotiation.
            val answer = conn.createAnswer(inv.sdp)
            sendSignal(inv.from, inv.session, Protocol.answer(answer))
        } catch (e: Exception) {
            // A failure in media, connection or answer ends the call.
            log("Could not accept: ${e.message}"); endCall(false)
        }
    }

    /**
     * Incoming-invite ring state, kept by [RingMachine]. [ringJob] is the
     * timer that drives [RingMachine.timeout], and [invite] the pending invite.
     */
    private val ring = RingMachine()
    /**
     * Only one timer is kept: startRing cancels the old one before storing a new one, and decline
     * and stopRing cancel it when the ring ends.
     */
    private var ringJob: Job? = null

    class Invite(
        val from: String,
        val session: String,
        val sdp: JSONObject,
        /** Group this invite belongs to, if any. */
        val gid: String?,
        /** Group members named by the invite. */
        val members: List<String>,
    )

    /** Saved contact names, keyed by lowercase address. */
    internal val _contacts = MutableStateFlow<Map<String, String>>(emptyMap())
    /** The sealed address book, and each saved contact's row id by lowercase address. */
    internal val contactStore = ContactStore(app)
    internal val contactRows = HashMap<String, String>()

    init {
        // The contacts tab reads the saved names from UiState.
        scope.launch { _contacts.collect { c -> _state.update { it.copy(contacts = c) } } }
    }

    /** Links MainActivity received: an address to open, and a '#channel=' link to subscribe to. */
    val pendingTo = MutableStateFlow<String?>(null)
    val pendingChannel = MutableStateFlow<String?>(null)

    /** Save [address] under [nickname]; [done] gets null or the error. */
    fun sendToContacts(address: String, nickname: String, done: (String?) -> Unit): Job =
        scope.launch { saveContactNow(address, nickname, done) }

    fun renameContact(addr: String, name: String): Job = scope.launch { saveContactNow(addr, name) }

    fun removeContact(addr: String): Job = scope.launch { removeContactNow(addr) }

    fun callContact(addr: String): Job = startCall(addr)

    /** Ask for a chat link to [addr], so queued messages and files go out once they are online. */
    fun want(addr: String): Job = scope.launch { dialPeer(addr.lowercase()) }

    /** Send [amount] UNM to [to]; [done] gets null on success, else the error. */
    fun transfer(to: String, amount: String, done: (String?) -> Unit): Job =
        scope.launch { sendUnmTransfer(amount, to, done) }

    /** Read this wallet's saved contacts into [_contacts]. */
    private suspend fun loadContacts() {
        val rows = withContext(Dispatchers.IO) { contactStore.all(me) }
        contactRows.clear()
        for (r in rows) contactRows[r.address] = r.rowId
        _contacts.value = rows.associate { it.address to it.name }
        refreshConversations()
    }

    /** Record a missed call. */
    private fun recordMissed(from: String, kind: RingMachine.Kind) {
        /**
         * Goes straight to surfaceMissed without consulting RingMachine, so each call adds exactly
         * one missed call.
         */
        surfaceMissed(from, kind)
    }

    /** Reset the missed-call counts. */
    fun clearMissed() {
        // The ring machine's count, the UI count and the notification are all reset, and the
        // notifier step is skipped when it is null.
        ring.clearMissed()
        _state.update { it.copy(missedCalls = 0, missedLast = "") }
        notifier?.clearMissed()
    }

    /**
     * Decline the invite `session`: clear the prompt, stop ringing and send
     * the caller a reject. A no-op when a different (newer) invite is
     * showing — pass null to decline whatever is showing.
     */
    fun declineInvite(session: String? = null) = scope.launch {
        val inv = invite ?: return@launch
        // With invite "s2" showing, declineInvite("s1") returns here and changes nothing, while
        // declineInvite(null) declines "s2".
        if (session != null && session != inv.session) return@launch
        invite = null
        // A null result means no ring ended for this session, so the timer and notification are
        // left untouched.
        ring.reject(inv.session)?.let {
            ringJob?.cancel()
            notifier?.ringStop()
            // A decline is counted as missed only when RingMachine recorded the end as CANCELLED
            // or MISSED.
            if (ring.lastEnd == RingMachine.End.CANCELLED || ring.lastEnd == RingMachine.End.MISSED) surfaceMissed(it.from, it.kind)
        }
        // The screen returns to the lobby even when no ring was stopped.
        _state.update { it.copy(screen = Screen.LOBBY) }
        // Best effort: a failed send is ignored.
        runCatching { sendSignal(inv.from, inv.session, Protocol.reject()) }
    }

    // ── Incoming ring (RingMachine-owned) ──
    /** The saved contact name with the short address, or just the short address. */
    internal fun displayName(addr: String): String {
        // The address is lowercased before the lookup, so an address differing only in letter case
        // still finds its saved name.
        val c = _contacts.value[addr.lowercase()]
        return if (c != null) "$c · ${short(addr)}" else short(addr)
    }

    /**
     * Start ringing for an incoming invite: notify, and arm a timeout after
     * which the invite expires and the ring ends.
     */
    private fun startRing(session: String, from: String, kind: RingMachine.Kind) {
        lastActivity = System.currentTimeMillis()
        // A null started means RingMachine refused the ring, so nothing is notified and no timer
        // is armed.
        val r = ring.start(session, from, kind, System.currentTimeMillis()).started ?: return
        notifier?.ringStart(r, displayName(from))
        ringJob?.cancel()
        ringJob = scope.launch {
            delay(ring.timeoutMs)
            // After the wait, a ring that was answered, declined or replaced by another session is
            // left alone.
            if (ring.active?.session != session) return@launch // answered/ended since
            // Only the prompt for this same session is removed; a newer invite stays on screen.
            invite?.let { inv ->
                if (inv.session == session) {
                    // Take the expired prompt down.
                    invite = null
                    _state.update { it.copy(screen = Screen.LOBBY) }
                    // Run on its own coroutine so the timer goes on to ring.timeout without
                    // waiting for it.
                    scope.launch { rejectInvite(inv) }
                }
            }
            val r = ring.timeout(session, System.currentTimeMillis())
            if (r != null) {
                // Cancelling the running job only takes effect at a suspension point, so the
                // non-suspending steps below still run.
                ringJob?.cancel()
                notifier?.ringStop()
                if (ring.lastEnd == RingMachine.End.CANCELLED || ring.lastEnd == RingMachine.End.MISSED) surfaceMissed(r.from, r.kind)
            }
        }
    }

    /** Stop ringing via [how]: cancel the timeout, stop the ring notification,
     * and surface a missed call when the ring ended cancelled or missed. */
    private fun stopRing(how: () -> RingMachine.Ring?) {
        // how performs the RingMachine transition; a null result means nothing ended, so no side
        // effect happens.
        val r = how() ?: return
        ringJob?.cancel()
        notifier?.ringStop()
        if (ring.lastEnd == RingMachine.End.CANCELLED || ring.lastEnd == RingMachine.End.MISSED) surfaceMissed(r.from, r.kind)
    }

    /** Bump the missed-call count, log it and post the missed-call notification. */
    private fun surfaceMissed(from: String, kind: RingMachine.Kind) {
        // One more than the current count, for example 2 becomes 3; the same n goes to the UI and
        // the notification.
        val n = _state.value.missedCalls + 1
        _state.update { it.copy(missedCalls = n, missedLast = from) }
        log("Missed ${if (kind == RingMachine.Kind.GROUP) "group invitation" else "call"}: ${short(from)}")
        notifier?.missed(displayName(from), kind, n)
    }

    /** The connections carrying media: the call's one, or the group's. */
    private fun mediaConns(): List<PeerConn> = call?.let { listOf(it.conn) } ?: group?.conns?.values?.toList() ?: emptyList()

    /**
     * Returns the launched Job; the peer is always told about the hangup.
     */
    fun hangup() = scope.launch { endCall(notify = true) }

    /** Tear down the call; with `notify`, send the peer a hangup first. */
    internal suspend fun endCall(notify: Boolean) {
        // With no current call the teardown of the connection is skipped, but the screen and media
        // are still reset.
        call?.let { c ->
            call = null
            if (notify) {
                // Best effort: the result is not checked.
                sendFrame(c.conn, Protocol.hangup())
                scope.launch { sendHangup(c) }
                // Waits 800 ms after the hangup frame so it can go out before the connection
                // closes; without notify the close is immediate.
                delay(800) // give the hangup frame time before closing
            }
            closeConn(c.conn)
        }
        resetScreen()
        rtc.stopMedia()
        // The peer and session are cleared so the lobby shows no leftover call.
        _state.update { it.copy(screen = Screen.LOBBY, callPeer = "") }
    }


    /** Start time of our current share, announced to peers with the screen frames. */
    private var shareTs = 0L

    /**
     * Start sharing this device's screen in place of the camera on every media connection.
     * Does nothing without a call or a group.
     */
    fun startScreenShare(data: Intent): Job = scope.launch {
        // With neither a call nor a group there is no connection to put the screen on.
        if (call == null && group == null) return@launch
        try {
            ScreenShareService.startAndAwait(app)
            // The lambda routes a stop through stopScreenShare, so peers are told.
            val track = rtc.startScreen(data) { stopScreenShareTrack() }
            // Set before any frame is sent, so every peer gets the same start time, which yields
            // later compares.
            shareTs = System.currentTimeMillis()
            for (c in mediaConns()) {
                // Simulcast is used only on group connections, never on one-to-one calls.
                c.setVideo(track, true, c.kind == "group")
                sendFrame(c, Protocol.screen(true, shareTs))
            }
            _state.update { it.copy(localVideo = track, sharing = true) }
            updateSharer()
            log("Your screen is being shared.")
        } catch (e: Exception) {
            // On any failure, capture and the service are stopped again.
            rtc.stopScreen()
            ScreenShareService.stop(app)
            log("Could not share the screen: ${e.message}")
        }
    }

    /** Stop sharing and return to the camera. Peers are told. */
    fun stopScreenShare(): Job = scope.launch { stopScreenNow(announce = true) }

    internal suspend fun stopScreenNow(announce: Boolean) {
        // Returns when not sharing, so a second stop does nothing.
        if (rtc.screenTrack == null) return
        // Restore the camera on every media connection; with announce, peers learn the share ended.
        for (c in mediaConns()) {
            c.setVideo(rtc.localVideo, false, c.kind == "group")
            if (announce) sendFrame(c, Protocol.screen(false, shareTs))
        }
        rtc.stopScreen()
        ScreenShareService.stop(app)
        _state.update { it.copy(localVideo = rtc.localVideo, sharing = false) }
        updateSharer()
        log("Screen sharing stopped; back to the camera.")
    }

    /** Put the live share on a newly opened peer too and tell it about the share. */
    internal fun screenOnOpen(c: PeerConn) {
        val track = rtc.screenTrack ?: return
        // Only group connections or the current call's own connection count; any other one-to-one
        // connection is ignored.
        if (c.kind != "group" && call?.conn !== c) return
        c.setVideo(track, true, c.kind == "group")
        scope.launch { sendFrame(c, Protocol.screen(true, shareTs)) }
    }

    private suspend fun onScreenFrame(c: PeerConn, m: JSONObject) {
        if (c.kind != "group" && call?.conn !== c) return
        if (m.optBoolean("on")) {
            // A missing or non-positive ts falls back to local time; for example, ts 0 becomes the
            // current time.
            val ts = m.optLong("ts").takeIf { it > 0 } ?: System.currentTimeMillis()
            remoteShares[c.peer] = ts
            // If we are sharing in a group and our share yields to theirs, stop ours.
            if (rtc.screenTrack != null && c.kind == "group"
                && ScreenShare.yields(ScreenShare.Share(me, shareTs), ScreenShare.Share(c.peer, ts))) {
                log("${displayName(c.peer)} took over screen sharing.")
                // Announcing tells every peer that our share ended.
                stopScreenNow(announce = true)
            }
        } else {
            remoteShares.remove(c.peer)
        }
        updateSharer()
    }

    /** Recompute who is sharing (us or a peer) and reflect it in the UI. */
    private fun updateSharer() {
        val remote = remoteShares.map { (addr, ts) -> ScreenShare.Share(addr, ts) }
        // While we share, we are shown as the sharer; otherwise ScreenShare.winner picks among
        // remote shares, and the result is null when there are none.
        val winner = if (rtc.screenTrack != null) me else ScreenShare.winner(remote)?.addr
        _state.update { it.copy(sharer = winner) }
    }

    /** Drop local sharing and all tracking of remote shares. */
    private suspend fun resetScreen() {
        // Peers are not told here.
        stopScreenNow(announce = false)
        remoteShares.clear()
        _state.update { it.copy(sharing = false, sharer = null) }
    }

    fun toggleMic() {
        // The new value comes from the current state, so two calls return it to where it started.
        val on = !_state.value.micOn
        rtc.setMicEnabled(on)
        _state.update { it.copy(micOn = on) }
    }

    fun toggleCam() {
        val on = !_state.value.camOn
        rtc.setCameraEnabled(on)
        _state.update { it.copy(camOn = on) }
    }

    fun flipCamera() { rtc.switchCamera() }


    fun startGroup(addresses: List<String>): Job = scope.launch {
        // A call or group already running is left alone when this one fails.
        val busy = call != null || group != null
        try {
            // A failed require throws an IllegalArgumentException; the catch below logs its
            // message and, unless busy, calls leaveGroupNow(false).
            require(call == null && group == null) { "You are already in a call" }
            // Example: [" 0xAB ", "0xab", me, ""] becomes ["0xab"] after trimming, lowercasing,
            // dropping blanks and self, then removing duplicates.
            val list = addresses
                .map { it.trim().lowercase(Locale.ROOT) }
                .filter { it.isNotEmpty() && it != me }
                .distinct()
            require(list.isNotEmpty()) { "Enter at least one address" }
            // Counting the host, a group holds at most six members.
            require(list.size <= 5) { "You can invite at most 5 people" }
            for (a in list) {
                require(WalletCrypto.isAddress(a)) { "Invalid address: $a" }
                // resolve each invitee's key before any media starts
                pubkey(a)
            }
            rtc.startMedia()
            // The host is listed first in the member list sent with every offer.
            val g = Group(newSession(), me, listOf(me) + list)
            group = g
            _state.update {
                it.copy(
                    screen = Screen.GROUP,
                    localVideo = rtc.localVideo,
                    micOn = true,
                    camOn = true,
                    tiles = emptyList(),
                )
            }
            // These three lists are filled in step, so the same index refers to one invitee across
            // all of them.
            val peers = ArrayList<String>()
            val sessions = ArrayList<ByteArray>()
            val payloads = ArrayList<ByteArray>()
            val conns = list.map { peer ->
                val c = newConn(newSession(), peer, "group", g.gid, true)
                g.conns[peer] = c
                c
            }
            renderTiles()
            // If any offer fails, coroutineScope cancels the other offers and rethrows, which
            // sends control to the catch and tears the group down.
            val offers = groupOffers(conns, g)
            for ((c, body) in offers) {
                peers.add(c.peer)
                // The session id is held as a hex string and posted as raw bytes.
                sessions.add(Numeric.hexStringToByteArray(c.session))
                payloads.add(payload(c.peer, body))
            }
            if (peers.isNotEmpty()) {
                withContext(Dispatchers.IO) { sendManyTx(peers, sessions, payloads) }
            }
            log("Group invitation sent (${list.size} people).")
        } catch (e: Exception) {
            log("Could not start the group: ${e.message}")
            if (!busy) leaveGroupNow(false)
        }
    }

    private suspend fun acceptGroup(inv: Invite) {
        try {
            rtc.startMedia()
            val g = Group(inv.gid!!, inv.from, inv.members)
            group = g
            _state.update {
                it.copy(
                    screen = Screen.GROUP,
                    localVideo = rtc.localVideo,
                    micOn = true,
                    camOn = true,
                    tiles = emptyList(),
                )
            }
            // Reusing the inviter's session id lets the answer match the connection that sent the
            // offer.
            val c = newConn(inv.session, inv.from, "group", g.gid, true)
            g.conns[inv.from] = c
            renderTiles()
            val answer = c.createAnswer(inv.sdp)
            sendSignal(inv.from, inv.session, Protocol.answer(answer))
        } catch (e: Exception) {
            log("Could not join the group: ${e.message}")
            leaveGroupNow(false)
        }
    }

    private fun isHost(): Boolean {
        val g = group ?: return false
        return g.host == me
    }

    internal suspend fun onGroupPeerOpen(c: PeerConn) {
        val g = group
        // Connections for another group, or arriving after the group has ended, are closed instead
        // of shown.
        if (g == null || c.gid != g.gid) {
            closeConn(c)
            return
        }
        renderTiles()
        // Only the member whose address equals host sends the roster.
        if (isHost()) broadcastRoster()
    }

    // A member's connection is gone: drop it from the group and re-layout the grid.
    // If nobody is left, leave the call; otherwise the host re-broadcasts the roster.
    private fun onGroupPeerGone(peer: String) {
        // Reading `group` into `g` once keeps every later step on this call, even if `group`
        // changes meanwhile.
        val g = group ?: return
        g.conns.remove(peer)
        g.videos.remove(peer)
        renderTiles()         // re-layout the grid the moment they drop
        if (g.conns.isEmpty()) {
            // Nobody left besides us: the call is over.
            log("Group call ended: nobody is left.")
            // The launched coroutine runs later, so it leaves only if `g` is still the current
            // call by then; a call started in between is left alone.
            scope.launch { if (group === g) leaveGroupNow(notify = false) }
            return
        }
        // Still a live group: the host re-broadcasts the roster so survivors
        //   learn who is still connected.
        if (isHost()) scope.launch { broadcastRoster() }
    }

    /** Send the current roster (us plus every open member) to every open member. */
    private suspend fun broadcastRoster() {
        val g = group ?: return
        // We come first, then the open members. If conns holds B (open) and C (closed), the roster
        // is [me, B].
        val roster = listOf(me) + g.conns.values.filter { it.open }.map { it.peer }
        // `toList()` iterates over a snapshot, so the map can change while `sendFrame` suspends
        // without breaking the loop. Closed connections get no roster.
        g.conns.values.toList().forEach { if (it.open) sendFrame(it, Protocol.roster(g.gid, roster)) }
    }

    /** A roster from the host: offer a mesh connection to every listed member we know
     * but aren't connected to yet. A failed offer is logged and the rest go on. */
    private suspend fun onRoster(c: PeerConn, m: JSONObject) {
        val g = group ?: return
        // A roster for a different group id is ignored.
        if (m.optString("gid") != g.gid) return
        // Authenticate: only accept a roster from the host of the group we're in, never from
        // an arbitrary peer trying to get us to dial unknown sessions.
        if (c.peer != g.host) return
        val roster = Protocol.stringList(m.optJSONArray("members"))
        for (peer in roster) {
            // The host is skipped because the roster arrived over our connection to it.
            if (peer == me || peer == g.host) continue
            if (g.conns.containsKey(peer)) continue                         // already connected
            if (peer !in g.members) continue                                // not a member we know
            // To avoid BOTH sides offering (glare), only the side with the lower address
            // initiates; the higher one waits for that offer.
            if (me >= peer) continue
            // Catching per peer lets the other offers go ahead.
            try { meshOffer(peer) } catch (t: Throwable) { log("Mesh connection failed: ${t.message}") }
        }
    }

    // Open a mesh connection to one fellow member and send it our offer through the host relay.
    private suspend fun meshOffer(peer: String) {
        val g = group ?: return
        val session = newSession()
        val c = newConn(session, peer, "group", g.gid, media = true)
        // The connection is stored before the offer, so a later roster sees the peer as connected
        // and does not start a second offer.
        g.conns[peer] = c
        renderTiles()
        val sdp = c.createOffer()
        val out = JSONObject().put("t", "offer").put("gid", g.gid).put("session", c.session)
            .put("from", me).put("to", peer).put("sdp", sdp)
        relaySignal(peer, out)
    }

    /** Sign [m] as us, seal it to [target]'s keys and send it inside a relay envelope
     * through the host. */
    private suspend fun relaySignal(target: String, m: JSONObject) {
        val g = group ?: return
        // The signature covers `relaySigText(m)` and is added before sealing, so only the target
        // sees it, after decryption.
        m.put(
            "sig",
            Numeric.toHexString(Sig.sign(enc.privateKey, Protocol.relaySigText(m))),
        )
        val pub = pubkey(target); val pq = pqKeyForSending(target)
        val sealed = Numeric.toHexString(Ecies.seal(pub, pq, m.toString()))
        // With no connection to the host, the signal is dropped without an error.
        val host = g.conns[g.host] ?: return
        sendFrame(host, Protocol.relay(target, sealed))
    }

    /** Host side: forward a sealed signal from one group member to another open member. */
    private suspend fun onRelay(c: PeerConn, m: JSONObject) {
        val g = group ?: return
        // Only a host accepts relays, and only over group connections.
        if (!isHost() || c.kind != "group") return                     // host-only, group-only
        val to = m.optString("to").lowercase()
        val target = g.conns[to] ?: return                              // only forward to a live group member
        if (!target.open) return
        // forward SEALED. Only the target can decrypt it.
        sendFrame(target, Protocol.relayed(c.peer, m.getString("c")))
    }

    /** Handles a signal relayed by the group host: the decrypted inner message must name the
     * same sender as the relay, be addressed to us and this group, come from a group member,
     * and carry a valid signature of that member before its offer or answer is acted on. */
    private suspend fun onRelayed(c: PeerConn, m: JSONObject) {
        val g = group ?: return
        // Only relays arriving over the connection to the group host are accepted.
        if (c.peer != g.host) return
        // A decryption failure or non-JSON plaintext yields null, and the message is dropped
        // without a log.
        val inner = runCatching {
            JSONObject(Ecies.decrypt(enc.privateKey, Numeric.hexStringToByteArray(m.getString("c"))))
        }.getOrNull() ?: return
        val from = m.optString("from").lowercase(Locale.ROOT)
        // Comparison is case-insensitive, so "0xAB" and "0xab" match.
        if (inner.optString("from").lowercase(Locale.ROOT) != from) return
        if (inner.optString("to").lowercase(Locale.ROOT) != me
            || inner.optString("gid") != g.gid
            || !g.members.contains(from)
        ) return
        // Any exception during key lookup or verification counts as an invalid signature.
        val valid = runCatching {
            Sig.verify(pubkey(from), Protocol.relaySigText(inner), Numeric.hexStringToByteArray(inner.getString("sig")))
        }.getOrDefault(false)
        if (!valid) {
            log("Ignored a group signal with an invalid signature.")
            return
        }
        when (inner.optString("t")) {
            "offer" -> {
                // A new offer from a member replaces any existing connection to that member,
                // closing the old one first.
                g.conns[from]?.let { closeConn(it) }
                val conn = newConn(inner.getString("session"), from, "group", g.gid, true)
                g.conns[from] = conn
                renderTiles()
                val answer = conn.createAnswer(inner.getJSONObject("sdp"))
                relaySignal(
                    from,
                    JSONObject().put("t", "answer").put("gid", g.gid)
                        .put("session", inner.getString("session")).put("from", me).put("to", from)
                        .put("sdp", answer),
                )
            }
            "answer" -> {
                val conn = conns[inner.getString("session")]
                // Stray, mismatched or repeated answers are ignored unless this session's
                // connection is with that same peer and still holds a local offer.
                if (conn != null && conn.peer == from && conn.hasLocalOffer()) {
                    conn.setRemote(inner.getJSONObject("sdp"))
                }
            }
        }
    }

    fun sendGroupChat(text: String): Job = scope.launch {
        val g = group ?: return@launch
        // Text is trimmed and cut to 4000 characters; whitespace-only input sends nothing.
        val t = text.trim().take(4000); if (t.isEmpty()) return@launch
        val msg = ChatStore.Msg(
            UUID.randomUUID().toString(), me, g.gid, me, "out",
            System.currentTimeMillis(), "sent", t,
        )
        // The same filtered list is stored as recipients, so members whose connection is not open
        // are not recorded.
        val targets = g.conns.values.filter { it.open }
        for (conn in targets) sendFrame(conn, Protocol.chat(msg.id, msg.ts, t, g.gid))
        // Store what we sent, and who received it.
        store.put(msg)
        store.addRecipients(msg.id, targets.map { it.peer })
        _state.update { it.copy(groupMessages = store.conversation(me, g.gid)) }
    }

    private fun onGroupChat(c: PeerConn, m: JSONObject) {
        val g = group ?: return
        if (m.optString("gid") != g.gid) return
        val id = m.getString("id")
        // A frame whose id is already stored is ignored, so resent messages are saved once.
        if (store.exists(id)) return                       // dedup
        store.put(ChatStore.Msg(
            id, me, g.gid, c.peer, "in", m.optLong("ts", System.currentTimeMillis()),
            "read", m.getString("text").take(4000)))
        _state.update { it.copy(groupMessages = store.conversation(me, g.gid)) }
    }

    fun leaveGroup(): Job = scope.launch { leaveGroupNow(notify = true) }


    /** A read-only bot profile. */
    data class BotInfo(val name: String, val about: String, val commands: List<String>)

    /** A group room summary; [mine] = I'm a member. */
    data class RoomView(
        val gid: String,
        val name: String,
        val owner: String,
        val members: List<String>,
        val state: String,
        val mine: Boolean,
        val online: Set<String>,
    )

    /** A channel summary. */
    data class ChannelView(
        val cid: String,
        val name: String,
        val about: String,
        val owner: String,
        val mirrors: List<String>,
        val mine: Boolean,
        val link: String,
    )

    /** A 1:1 direct-message conversation summary. */
    data class ConversationRow(val peer: String, val preview: String, val ts: Long, val unread: Int)

    /** Tear down all group state. With [notify], send `leave` to each open peer
     *  first and give the frames a moment to flush before closing; without it,
     *  skip the send but still tear our side down. */
    private suspend fun leaveGroupNow(notify: Boolean) {
        val g = group
        /**
         * Clearing the field before the suspending delay means any renderTiles run during the wait
         * already sees no group.
         */
        group = null
        if (g != null) {
            // Iterates a snapshot copy, so sending or closing cannot disturb iteration over the
            // live map.
            for (pc in g.conns.values.toList()) {
                if (notify && pc.open) sendFrame(pc, Protocol.leave(g.gid))
            }
            // Let the leave frames flush before closing.
            if (notify) delay(500)
            for (pc in g.conns.values.toList()) closeConn(pc)
        }
        /**
         * This and the following steps run even when no group existed, so the screen still returns
         * to LOBBY.
         */
        resetScreen()
        rtc.stopMedia()
        _state.update {
            it.copy(
                screen = Screen.LOBBY,
                tiles = emptyList(),
            )
        }
    }

    private fun renderTiles() {
        val g = group
        if (g == null) {
            _state.update { x ->
                x.copy(
                    tiles = emptyList()
                )
            }
            return
        }
        // For example, conns A (open) and B (not open) give tiles (A, A's video, "") and (B, B's
        // video or null, "connecting").
        val tiles = g.conns.values.map { pc ->
            Tile(pc.peer, g.videos[pc.peer], if (pc.open) "" else "connecting")
        }
        _state.update { x ->
            x.copy(
                tiles = tiles
            )
        }
    }

    /**
     * Splits on single spaces only, so "a  b" yields "a", an empty entry and "b".
     */
    fun mnemonicWords(phrase: String): List<String> = phrase.split(" ")

    /** One video tile: the peer id, its video track (if any) and the label to show. */
    data class Tile(val peer: String, val track: VideoTrack?, val label: String)

    /**
     * The defaults describe a fresh lobby: balance shows an ellipsis, registered is null rather
     * than false, mic and camera start on, and all lists start empty.
     */
    data class UiState(
        val address: String = "",
        val balance: String = "…",
        val registered: Boolean? = null,
        val ready: Boolean = false,
        val busy: String? = null,
        val screen: Screen = Screen.LOBBY,
        val incomingFrom: String = "",
        val incomingLabel: String = "",
        val callPeer: String = "",
        val callStatus: String = "",
        val remoteVideo: VideoTrack? = null,
        val localVideo: VideoTrack? = null,
        val micOn: Boolean = true,
        val camOn: Boolean = true,
        // Chat: conversation list, the open thread, its messages and a status line.
        val conversations: List<ConversationRow> = emptyList(),
        val chatPeer: String? = null,
        val chatMessages: List<ChatStore.Msg> = emptyList(),
        val chatStatus: String = "",
        // Group-call grid tiles.
        val tiles: List<Tile> = emptyList(),
        // Group conversation messages.
        val groupMessages: List<ChatStore.Msg> = emptyList(),
        // Screen share: whether we are sharing, and who is sharing.
        val sharing: Boolean = false,
        val sharer: String? = null,
        // Missed-call badge: count and last entry.
        val missedCalls: Int = 0,
        val missedLast: String = "",
        // Saved contact names by lowercase address, as the contacts tab lists them.
        val contacts: Map<String, String> = emptyMap(),
    )

    /**
     * Clearing first means an error from an earlier action does not stay on screen once a new
     * action starts.
     */
    private fun roomAction(block: suspend () -> Unit): Job = scope.launch { roomError.value = null; runRoomAction(block) }
}

