/*
 * A blocking JSON-RPC 2.0 client for one node URL. Each call posts a single request whose params
 * are the given values in order, and returns the reply's result as org.json hands it back
 * (JSONObject, JSONArray, String, Number, Boolean), with a JSON null turned into Kotlin null. A
 * reply carrying error, a non-2xx status or a body that is not a JSON object throws IOException.
 * The node URL defaults to the meet.rpc system property, falling back to a local node. The
 * companion holds the one OkHttpClient shared with MeetApi.
 */
package network.unicrium.meet.chain

import java.io.IOException
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicLong
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONArray
import org.json.JSONObject

/**
 * JSON-RPC 2.0 client bound to [url]. Calls block, so callers run them off the main thread.
 */
class Rpc(val url: String = System.getProperty(URL_PROPERTY, DEFAULT_URL)) {

    private val client: OkHttpClient = defaultClient

    /** Request ids only need to be distinct within this instance. */
    private val ids = AtomicLong(0)

    /**
     * Sends [method] with [params] and returns the reply's result, or null when it is JSON null or
     * absent. Params are put into the array as given, so JSONObject, JSONArray, String, Number,
     * Boolean and null all pass through unchanged. An error reply throws IOException carrying the
     * node's message.
     */
    fun call(method: String, vararg params: Any?): Any? {
        val arr = JSONArray()
        // A Kotlin null becomes JSON null; JSONArray.put(null) would leave it out of the text.
        for (p in params) arr.put(p ?: JSONObject.NULL)
        val req = JSONObject()
            .put("jsonrpc", "2.0")
            .put("id", ids.incrementAndGet())
            .put("method", method)
            .put("params", arr)
        val request = Request.Builder()
            .url(url)
            .post(req.toString().toRequestBody(JSON))
            .build()
        client.newCall(request).execute().use { resp ->
            val text = resp.body?.string().orEmpty()
            if (!resp.isSuccessful) throw IOException("$method: HTTP ${resp.code}")
            val reply = runCatching { JSONObject(text) }
                .getOrElse { throw IOException("$method: reply is not a JSON object") }
            reply.optJSONObject("error")?.let { err ->
                val message = err.optString("message").ifEmpty { "error ${err.optInt("code")}" }
                throw IOException("$method: $message")
            }
            val result = reply.opt("result")
            return if (result == null || result == JSONObject.NULL) null else result
        }
    }

    /**
     * Like [call] but the result must be a string, as for hex quantities and hashes. A null or
     * non-string result throws IOException.
     */
    fun string(method: String, vararg params: Any?): String =
        call(method, *params) as? String ?: throw IOException("$method: result is not a string")

    companion object {
        /** System property naming the node URL. */
        const val URL_PROPERTY = "meet.rpc"

        /** Node used when [URL_PROPERTY] is not set. */
        const val DEFAULT_URL = "http://127.0.0.1:8545"

        private val JSON = "application/json".toMediaType()

        /** One client for the whole app, shared by every Rpc and by MeetApi. */
        val defaultClient: OkHttpClient by lazy {
            OkHttpClient.Builder()
                .connectTimeout(15, TimeUnit.SECONDS)
                .readTimeout(30, TimeUnit.SECONDS)
                .writeTimeout(30, TimeUnit.SECONDS)
                .build()
        }
    }
}
