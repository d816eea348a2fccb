/*
 * Sets up the app's wallet and calling on one background coroutine scope. The gas check falls back
 * to a faucet claim, which waits for the transaction receipt before refreshing the balance.
 * Transfers report their outcome through a callback. enterReady marks the UI ready, starts the
 * inbox and an ICE refresh loop, loads stored rooms and channels, staggers reconnects to remote
 * channels, and restores files and contacts. keyPair and ice are lateinit, so reading them before
 * they are assigned throws.
 */
package network.unicrium.meet.meet

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.update
import network.unicrium.meet.chain.Eth
import network.unicrium.meet.chain.MeetApi
import org.web3j.crypto.ECKeyPair
import org.webrtc.PeerConnection

/**
 * The engine behind the UI: wallet, calls, channels, messaging, contacts and
 * file transfer.
 */
class MeetEngine : PeerConn.Listener {

    /**
     * Holds the ICE refresh loop so that a repeated enterReady can cancel the old loop first.
     */
    private var iceJob: Job? = null

    /** Set once an identity is loaded. */
    internal lateinit var keyPair: ECKeyPair

    /**
     * With a SupervisorJob, one failing child coroutine does not cancel the other jobs launched
     * here.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default)

    internal val _state = MutableStateFlow(UiState())

    private val log: StateFlow<List<String>> = MutableStateFlow(emptyList())

    internal val api = MeetApi()

    /** ICE servers, refreshed every half hour. */
    internal lateinit var ice: List<PeerConnection.IceServer>

    private val files = FileManager(this)
    private val rooms = Rooms()
    private val channels = Channels()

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
                eth.sendUnm(keyPair, to, Eth.parseUnm(amount))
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
                runCatching { withContext(Dispatchers.IO) { fetchIce() } }
                    .onSuccess { ice = it }
            }
        }
        // Persisted conversations: rooms and channels.
        rooms.load()
        channels.load()
        // Reconnect to up to five remote channels.
        channels.all.filter { !it.mine }.take(5).forEachIndexed { i, c ->
            scope.launch {
                // With at most five remote channels, the delays are 0, 1, 2, 3 and 4 seconds.
                delay(i * 1_000L)
                channels.reconnect(c)
            }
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
}
