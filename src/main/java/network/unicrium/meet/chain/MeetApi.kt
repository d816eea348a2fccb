/*
 * Reads configuration and call settings from a site's JSON endpoints and submits signed faucet
 * claims, all through one shared HTTP client. Each request appends a path to base, runs
 * synchronously and parses the body with org.json. contractAddress and pqConfig each fetch
 * contract.json on their own and turn any failure into the default address or null. iceServers and
 * claimFaucet let errors reach the caller. A faucet claim signs a timestamped text message with
 * the caller's key and posts it together with the address derived from that key.
 */
package network.unicrium.meet.chain

import java.io.IOException
import network.unicrium.meet.crypto.WalletCrypto
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONArray
import org.json.JSONObject
import org.web3j.crypto.ECKeyPair
import org.web3j.utils.Numeric

/**
 * Thin client for the site's JSON endpoints: contract address, PQ config, ICE servers and the faucet.
 */
class MeetApi(private val base: String = System.getProperty(SITE_PROPERTY, "https://meet-site.example")) {

    /**
     * Reuses the client held by Rpc instead of building a new one for each MeetApi.
     */
    private val client: OkHttpClient = Rpc.defaultClient

    /**
     * Blocking GET. A non-2xx status becomes an IOException naming the path and code, and a body
     * that is not a JSON object throws JSONException. use closes the response on every path,
     * including those throws.
     */
    private fun get(path: String): JSONObject {
        client.newCall(Request.Builder().url("$base$path").build()).execute().use { resp ->
            if (!resp.isSuccessful) throw IOException("$path: HTTP ${resp.code}")
            return JSONObject(resp.body!!.string())
        }
    }

    /** Live contract address from the site. Version 2+ supplies the address; fall back to default on anything else or on failure. */
    fun contractAddress(): String = runCatching {
        val j = get("/meet/contract.json")
        // A missing version counts as 1, so the default address is returned. A version of 2 or
        // more with no address throws inside runCatching, which also yields the default.
        if (j.optInt("version", 1) >= 2) j.getString("address") else MeetContract.DEFAULT_ADDRESS
    }.getOrDefault(MeetContract.DEFAULT_ADDRESS)

    /**
     * Hybrid‑PQ config from the `pq` block of contract.json, or null when it is missing, its registry
     * is not a valid address, or the fetch fails.
     */
    fun pqConfig(): PqConfig? = runCatching {
        // This return null leaves pqConfig itself, because runCatching is inline. So a missing pq
        // block gives null without counting as a failure.
        val pq = get("/meet/contract.json").optJSONObject("pq") ?: return null
        val reg = pq.optString("registry")
        // The registry must be 0x followed by exactly 40 hex digits. A missing registry comes back
        // from optString as an empty string, which fails this match.
        if (!reg.matches(Regex("^0x[0-9a-fA-F]{40}$"))) return null
        PqConfig(reg, pq.optBoolean("send", false))
    }.getOrNull()

    /** STUN/TURN list for calls, straight from the site. */
    fun iceServers(): List<IceServer> {
        // Errors here are not caught: an HTTP failure or a missing iceServers array throws to the
        // caller.
        val arr: JSONArray = get("/meet/api/ice").getJSONArray("iceServers")
        return (0 until arr.length()).map { i ->
            val o = arr.getJSONObject(i)
            // urls may be one string or an array of strings, and any other type gives an empty
            // list. A missing urls key throws, because get is used rather than opt.
            val urls = when (val u = o.get("urls")) {
                is String -> listOf(u)
                is JSONArray -> (0 until u.length()).map { j -> u.getString(j) }
                else -> emptyList()
            }
            IceServer(
                urls = urls,
                username = o.optString("username").ifEmpty { null },
                credential = o.optString("credential").ifEmpty { null },
            )
        }
    }

    data class IceServer(val urls: List<String>, val username: String?, val credential: String?)

    /**
     * Faucet: POST a signed faucet-claim personal_sign message. Throws IOException carrying the
     * server's reason on failure.
     */
    fun claimFaucet(keyPair: ECKeyPair): FaucetResult {
        val addr = WalletCrypto.address(keyPair)
        /**
         * Embeds the current Unix time in seconds, so each claim signs a different message.
         */
        val message = "Sample Chat faucet claim - ${System.currentTimeMillis() / 1000}"
        /**
         * Personal-sign signature over the message's UTF-8 bytes, hex-encoded with a 0x prefix.
         */
        val sig = Numeric.toHexString(WalletCrypto.signPersonal(message.toByteArray(Charsets.UTF_8), keyPair))

        val body = JSONObject()
            .put("address", addr)
            .put("signature", sig)
            .put("message", message)

        val resp = client.newCall(
            Request.Builder()
                .url("$base/meet/api/faucet")
                .post(body.toString().toRequestBody("application/json".toMediaType()))
                .build()
        ).execute()

        resp.use {
            // The body is parsed before the status check so the server's error text can go into
            // the exception. A missing body is treated as an empty object.
            val j = JSONObject(it.body?.string() ?: "{}")
            if (!it.isSuccessful) {
                throw IOException(j.optString("error", "Faucet HTTP ${it.code}"))
            }
            // txHash is required and throws if absent. amount falls back to an empty string.
            return FaucetResult(txHash = j.getString("txHash"), amount = j.optString("amount"))
        }
    }

    data class FaucetResult(val txHash: String, val amount: String)

    companion object {
        /** System property naming the site's base URL, as meet.rpc names the node. */
        const val SITE_PROPERTY = "meet.site"
    }
}
