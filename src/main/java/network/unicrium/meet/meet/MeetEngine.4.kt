/*
 * Builds encrypted signal payloads for other addresses. It resolves each recipient's 65-byte
 * contract key, cached per lowercased address, and optionally a 1184-byte post-quantum key from a
 * registry, cached for a limited time. payload tries the quantum-safe seal first and falls back to
 * plain ECIES. me, contract and enc are lateinit and must be assigned before any lookup or payload
 * call. pqEnsureRegistered publishes this device's post-quantum key and clears its cache entry.
 */
package network.unicrium.meet.meet

import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.withContext
import network.unicrium.meet.chain.MeetContract
import network.unicrium.meet.chain.PqConfig
import network.unicrium.meet.chain.PqRegistry
import network.unicrium.meet.crypto.Ecies
import network.unicrium.meet.crypto.MeetKeys
import network.unicrium.meet.crypto.Pq
import org.json.JSONObject

class MeetEngine : PeerConn.Listener {

    /**
     * SupervisorJob keeps one failing child coroutine from cancelling the others in this scope.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default)

    // Identity & chain
    lateinit var me: String
        private set
    internal lateinit var contract: MeetContract
    internal lateinit var enc: MeetKeys.EncryptionKey
    private var pq: PqConfig? = null
    private var pqReg: PqRegistry? = null

    /** Address → registered public key. */
    private val pubkeys = ConcurrentHashMap<String, ByteArray>()

    private val log: StateFlow<List<String>> = MutableStateFlow(emptyList())

    // Upper bound for a signal payload; assigned with the engine's setup.
    private val MAX_PAYLOAD: Int

    /** Looks up the public key [addr] registered with the contract, cached per address. */
    internal suspend fun pubkey(addr: String): ByteArray {
        // Lowercasing makes differently cased spellings of one address share a cache entry and a
        // contract query.
        val a = addr.lowercase()
        pubkeys[a]?.let { return it }
        val pk = withContext(Dispatchers.IO) { contract.pubkey(a) }
        // A key of any other size throws IllegalArgumentException and is not cached, so the next
        // call asks the contract again.
        require(pk.size == 65) { "${short_(a)} is not registered with Meet yet" }
        pubkeys[a] = pk
        return pk
    }

    /** Builds the on-chain payload for [to]: quantum-safe when their post-quantum key is known and the result fits. */
    private suspend fun payload(to: String, body: JSONObject): ByteArray {
        val plain = Protocol.signal(body)
        // When the sealed result exceeds MAX_PAYLOAD, takeIf yields null and control falls through
        // to ECIES instead of failing.
        sendPqKey(to)?.let { peerPq ->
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
            withContext(Dispatchers.IO) { reg.keyOf(a) }
        }.getOrNull()?.takeIf { it.size == 1184 }
        pqKeys[a] = fresh to System.currentTimeMillis()
        return fresh
    }

    /** Address → (post-quantum key or null, time it was fetched). */
    private val pqKeys = ConcurrentHashMap<String, Pair<ByteArray?, Long>>()

    /**
     * Yields null unless the config enables sending, which leaves payload with ECIES only.
     */
    private suspend fun sendPqKey(to: String): ByteArray? =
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
}
