/*
 * Drives wallet unlock, on-chain key registration and balance refresh, publishing progress into a
 * UiState flow and a rolling text log. Each public action launches a coroutine on the main thread
 * and moves blocking wallet or chain work to Dispatchers.IO. Failures clear the busy message and
 * are logged instead of thrown.
 */
package network.unicrium.meet.meet

import java.security.SecureRandom
import java.text.SimpleDateFormat
import java.util.Arrays
import java.util.Date
import java.util.Locale
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.update
import network.unicrium.meet.crypto.MeetKeys
import network.unicrium.meet.notify.CallNotifier
import org.web3j.utils.Numeric

/**
 * Meet core: wallet, chain — no UI.
 */
class MeetEngine : PeerConn.Listener {

    internal var call: Call? = null
    /**
     * Reading this before it is assigned throws; in unlock that exception is caught and logged
     * like any other error.
     */
    internal lateinit var enc: MeetKeys.EncryptionKey
    internal var group: Group? = null
    private var invite: Invite? = null
    var notifier: CallNotifier? = null

    /**
     * SupervisorJob keeps one failed launch from cancelling the scope or the other running
     * actions.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main)
    internal val _state = MutableStateFlow(UiState())
    private val _log = MutableStateFlow<List<String>>(emptyList())
    private val log: StateFlow<List<String>> = _log
    private val random = SecureRandom()
    val rooms = Rooms(this)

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
        else 1500L

    /** Appends a timestamped line, keeping only the last 200. */
    fun log(text: String) {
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
            withContext(Dispatchers.IO) { unlockWallet(phrase) }
            _state.update { it.copy(address = meChecksum) }
            log("Address: $meChecksum")
            // This starts its own coroutine, so unlock continues without waiting for the balance.
            refreshBalance()
            ensureGas()
            val onChain = withContext(Dispatchers.IO) { checkRegistered() }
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
}
