/*
 * Sends a file from a Uri to a peer: it reads the file's name, size, type and hash on the IO
 * dispatcher, rejects files over 2 GiB, and waits for an open chat connection before handing
 * everything to offer.
 */
package network.unicrium.meet.meet

import android.content.ContentValues
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.os.Environment
import android.provider.MediaStore
import android.provider.OpenableColumns
import java.io.File
import java.io.InputStream
import java.security.MessageDigest
import java.security.SecureRandom
import java.util.Locale
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.Semaphore
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.sync.withPermit
import network.unicrium.meet.store.ChatStore
import network.unicrium.meet.store.XferStore
import org.json.JSONArray
import org.json.JSONObject

/**
 * Eşler arası dosya aktarımı: teklif, kabul, parça gönderimi, doğrulama ve kayıt.
 * Gönderilecek dosya yalnız telefonda (content:// URI) tutulur.
 */
class FileManager(
    private val app: Context,
    internal val host: Host,
    private val chat: ChatStore
) {
    companion object {
        /** Dosya mesajı içerik öneki. */
        const val PREFIX = ""

        private val ACTIVE = setOf("offered", "sending", "receiving", "paused")
        private val STATE_TEXT = mapOf(
            "offered" to "teklif",
            "sending" to "sending",
            "receiving" to "receiving",
            "paused" to "paused",
            "done" to "completed",
            "failed" to "failed",
            "rejected" to "reddedildi",
            "cancelled" to "cancelled"
        )

        fun isFile(text: String) = text.startsWith(PREFIX)

        fun meta(text: String): JSONObject =
            try { JSONObject(text.removePrefix(PREFIX)) } catch (_: Throwable) { JSONObject() }

        private fun isHex(s: String, bytes: Int): Boolean =
            s.length == bytes * 2 + 2 && s.startsWith("") &&
                s.drop(2).all { c -> c.isDigit() || c.lowercaseChar() in 'a'..'f' }
    }

    /** Dosya mesajının sohbet baloncuğu için anlık görünümü. */
    data class FileUi(
        val id: String,
        val dir: String,
        val peer: String,
        val name: String,
        val size: Long,
        val mime: String,
        val state: String,
        val pct: Int,
        val line: String,
        val needsFile: Boolean,
        val savedUri: String?
    )

    /** Aktarımın ihtiyaç duyduğu dış işlemler. */
    interface Host {
        val scope: CoroutineScope
        val me: String
        val groupId: String?
        fun chatConn(peer: String): PeerConn?
        suspend fun ensureChatSession(peer: String)
        fun log(text: String)
        fun onHistoryChanged()
        /** Çerçeveyi eşe yollar. */
        suspend fun sendFrame(c: PeerConn, inner: JSONObject): Boolean
        fun groupConns(): List<PeerConn>
    }

    /** Tek bir dosya aktarımının durumu. */
    class Xfer(
        val id: String,
        val dir: String,
        val peer: String,
        val gid: String?,
        val name: String,
        val size: Long,
        val mime: String,
        val sha256: String,
        val ts: Long
    ) {
        var state: String = "offered"   // offered|sending|receiving|paused|done|failed|rejected|cancelled
        @Volatile var done: Long = 0
        var key: ByteArray? = null      // aktarım anahtarı (bellekte)
        var conn: PeerConn? = null
        var note: String = ""
        var part: PartReceiver? = null  // yalnız alıcı
        var uri: Uri? = null            // yalnız gönderici
        var accepted: Boolean = false   // yalnız alıcı: kullanıcı Kabul etti mi
        var keyRaw: ByteArray? = null   // yalnız alıcı: offer'dan gelen anahtar (diskte değil)
        var savedUri: String? = null
        var needsFile: Boolean = false
        @Volatile var gen: Int = 0
        var timerGen: Int = 0           // teklif zaman aşımı sayacı
        var resumedFrom: Long = 0
        @Volatile var sessionBytes: Long = 0

        val idBytes get() = FileCodec.unhex(id)
        val pct get() = if (size > 0) ((100 * done) / size).toInt() else 0
    }

    private val db = XferStore(app)
    private val partDir = File(app.filesDir, "xfer")
    private val xfers = HashMap<String, Xfer>()
    /** Gelen parçalar seri işlenir (parça sırası). */
    private val chunkLock = Mutex()
    private val random = SecureRandom()
    private val _ui = MutableStateFlow<Map<String, FileUi>>(emptyMap())
    val ui: StateFlow<Map<String, FileUi>> = _ui

    private fun abbreviate(a: String): String =
        if (a.length > 10) "${a.take(6)}${a.takeLast(4)}" else a

    private fun rnd(n: Int) = ByteArray(n).also { random.nextBytes(it) }

    fun line(x: Xfer): String = when (x.state) {
        "sending", "receiving" ->
            "${STATE_TEXT[x.state]}" + "" + "${x.pct}%" +
                if (x.note.isNotEmpty()) "" + x.note else ""
        "paused" -> "paused — ${x.pct}% ${if (x.dir == "") "received" else "sent"}, continues when the other side is online"
        else -> (STATE_TEXT[x.state] ?: x.state) + if (x.note.isNotEmpty()) "" + x.note else ""
    }

    /** Zorlanmadıkça UI en çok 150 ms'de bir yayınlanır. */
    private var lastPublish = 0L
    internal fun publish(force: Boolean = true) {
        val now = System.currentTimeMillis()
        if (!force && now - lastPublish < 150) return
        lastPublish = now
        _ui.value = xfers.values.associate { x ->
            x.id to FileUi(
                x.id, x.dir, x.peer, x.name, x.size, x.mime, x.state, x.pct, line(x),
                x.needsFile && x.uri == null, x.savedUri
            )
        }
    }

    private fun metaJson(x: Xfer): JSONObject {
        val o = JSONObject().put("name", x.name).put("size", x.size)
            .put("mime", x.mime).put("sha256", x.sha256).put("state", x.state)
        x.savedUri?.let { o.put("saved", it) }
        return o
    }

    /** Aktif olanlar tabloya yazılır, bitenler tablodan silinir; sohbet kaydı her durumda güncellenir. */
    private fun persist(x: Xfer) {
        if (x.state in ACTIVE) {
            db.put(
                XferStore.Row(
                    x.id, host.me, x.dir, x.peer, x.gid, metaJson(x),
                    x.state, x.accepted, x.uri?.toString(), x.ts, System.currentTimeMillis()
                )
            )
        } else {
            db.delete(x.id)
            if (x.state != "done") x.part?.delete()
        }
        chat.put(
            ChatStore.Msg(
                x.id, host.me, x.gid ?: x.peer,
                if (x.dir == "") x.peer else host.me, x.dir, x.ts,
                if (x.dir == "out") "sent" else "read",
                PREFIX + metaJson(x)
            )
        )
    }

    private fun setState(x: Xfer, state: String, note: String = "") {
        x.state = state
        x.note = note
        persist(x)
        publish()
        host.onHistoryChanged()
    }

    fun restore() {
        val peers = HashSet<String>()
        for (r in db.all(host.me)) {
            val meta = r.meta
            val x = Xfer(
                r.id, r.dir, r.peer, r.gid,
                meta.optString("name"), meta.optLong("size"), meta.optString("mime"),
                meta.optString("sha256"), r.ts
            )
            x.accepted = r.accepted
            if (r.dir == "") {
                x.part = PartReceiver(File(partDir, "${r.id}.part"), x.size)
                x.done = minOf(
                    x.size,
                    x.part!!.next() * FileCodec.CHUNK
                )
            }
            if (r.dir == "out") {
                x.uri = r.uri?.let { Uri.parse(it) }?.takeIf { readable(it) }
                x.needsFile = x.uri == null
            }
            // Bir haftadır güncellenmeyen aktarım süresi dolmuş sayılır.
            if (System.currentTimeMillis() - r.updated > FileCodec.EXPIRE_MS) {
                x.state = "cancelled"; x.note = "expired"; x.part?.delete(); persist(x); continue
            }
            x.state = if (r.state == "offered" && !r.accepted) "offered" else "paused"
            xfers[x.id] = x
            peers.add(x.peer)
        }
        publish()
        host.scope.launch { restorePeers(peers, this@FileManager) }
    }

    /** Kanal açıldı → eşle senkron: ne kalınmış, ne gönderilmeli. */
    fun onChannelOpen(c: PeerConn): Job = host.scope.launch {
        val have = JSONArray()
        val out = JSONArray()
        for (x in xfers.values) {
            if (x.peer != c.peer || x.state !in ACTIVE) continue
            if (x.dir == "" && x.accepted)
                have.put(JSONObject().put("", x.id).put("from", x.part?.next() ?: 0L))
            if (x.dir == "out") out.put(x.id)
        }
        if (have.length() > 0 || out.length() > 0)
            host.sendFrame(
                c,
                JSONObject().put("", "file-sync").put("have", have).put("out", out)
            )
        // Dosyası elde olan giden teklifleri yeniden gönder.
        for (x in xfers.values.toList()) {
            if (x.dir == "out" && x.peer == c.peer && x.uri != null &&
                x.state in setOf("offered", "paused") && (x.conn == null || x.conn?.open != true)
            ) sendOffer(x, c)
        }
    }

    fun onConnClosed(c: PeerConn) {
        for (x in xfers.values) {
            if (x.conn !== c) continue
            x.conn = null
            if (x.state == "sending" || x.state == "receiving") setState(x, "paused")
            else publish()
        }
    }

    /** file-sync: eşin durumuna göre teklifleri yenile, tamamlananları bildir. */
    suspend fun onSync(c: PeerConn, m: JSONObject) {
        val have = m.optJSONArray("have") ?: JSONArray()
        for (i in 0 until have.length()) {
            val h = have.optJSONObject(i) ?: continue
            val x = xfers[h.optString("")] ?: continue
            if (x.dir != "out" || x.peer != c.peer || x.state !in ACTIVE) continue
            if (x.uri == null) { x.needsFile = true; publish(); continue }
            if (x.state == "sending" && x.conn === c) x.gen++ // süren gönderimi durdur
            sendOffer(x, c)
        }
        val outs = m.optJSONArray("out") ?: JSONArray()
        for (i in 0 until outs.length()) {
            val id = outs.optString(i)
            val msg = chat.get(id)
            if (msg != null && msg.dir == "" && isFile(msg.text) &&
                meta(msg.text).optString("state") == "done"
            ) host.sendFrame(
                c,
                JSONObject().put("", "file-done").put("", id).put("", true)
            )
        }
    }

    /** URI hâlâ okunabiliyor mu? */
    private fun readable(uri: Uri): Boolean = runCatching {
        app.contentResolver.openInputStream(uri)?.use { true } ?: false
    }.getOrDefault(false)

    /** Ad ve boyut telefonda öğrenilir. */
    internal fun describe(uri: Uri): Triple<String, Long, String> {
        var name = "dosya"
        var size = -1L
        app.contentResolver.query(
            uri, arrayOf(OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE), null, null, null
        )?.use { c ->
            if (c.moveToFirst()) {
                name = c.getString(0) ?: "dosya"
                if (!c.isNull(1)) size = c.getLong(1)
            }
        }
        if (size < 0) { // OpenableColumns.SIZE gelmeyenler için akış uzunluğu
            size = app.contentResolver.openInputStream(uri)?.use { s ->
                var t = 0L
                val b = ByteArray(1 shl 16)
                while (true) { val n = s.read(b); if (n <= 0) break; t += n }
                t
            } ?: 0L
        }
        val mime = app.contentResolver.getType(uri) ?: "application/octet-stream"
        return Triple(FileCodec.cleanName(name), size, mime)
    }

    internal fun hashUri(uri: Uri): String =
        MessageDigest.getInstance("SHA-256").let { d ->
            app.contentResolver.openInputStream(uri)?.use { s ->
                val b = ByteArray(1 shl 16)
                while (true) { val n = s.read(b); if (n <= 0) break; d.update(b, 0, n) }
            }
            FileCodec.hex(d.digest())
        }

    private fun keep(uri: Uri) {
        runCatching {
            app.contentResolver.takePersistableUriPermission(
                uri, Intent.FLAG_GRANT_READ_URI_PERMISSION
            )
        }
    }

    /** Birebir gönderim. */
    fun sendToPeer(peer: String, uri: Uri) {
        host.scope.launch {
            val p = peer.lowercase()
            keep(uri)
            val (name, size, mime) = withContext(Dispatchers.IO) { describe(uri) }
            // The limit is inclusive: 2147483648 bytes passes, 2147483649 is rejected.
            if (size > FileCodec.MAX_BYTES) { host.log("File too large (maximum 2 GB)."); return@launch }
            host.log("Preparing file: $name")
            val sha = withContext(Dispatchers.IO) { hashUri(uri) }
            var conn = host.chatConn(p)
            if (conn == null || !conn.open) {
                host.log("Opening a direct connection for the file…")
                host.ensureChatSession(p)
                // Wait up to 30 seconds for the connection to open.
                val dl = System.currentTimeMillis() + 30000
                // Polls every 500 ms, so about 60 checks before the deadline.
                while (System.currentTimeMillis() < dl) {
                    val c = host.chatConn(p)
                    if (c != null && c.open) break
                    delay(500)
                }
                // Read again because the loop also ends on timeout without an open connection.
                conn = host.chatConn(p)
                if (conn == null || !conn.open) {
                    host.log(FileCodec.OFFLINE_MSG)
                    return@launch
                }
            }
            offer(conn, uri, null, sha, name, size, mime)
        }
    }

    /** Gruba gönderim: aynı dosya, her açık üyeye ayrı teklif. */
    fun sendToGroup(uri: Uri): Job = host.scope.launch {
        val gid = host.groupId ?: return@launch
        keep(uri)
        val open = host.groupConns().filter { it.open }
        if (open.isEmpty()) {
            host.log(FileCodec.OFFLINE_MSG)
            return@launch
        }
        val (name, size, mime) = withContext(Dispatchers.IO) { sendGroupDescribe(this@FileManager, uri) }
        if (size > FileCodec.MAX_BYTES) {
            host.log("File too large (maximum 2 GB).")
            return@launch
        }
        val hash = withContext(Dispatchers.IO) { sendGroupHash(this@FileManager, uri) }
        val sem = Semaphore(3)
        for (c in open) host.scope.launch {
            sendGroupOffer(sem, this@FileManager, c, uri, gid, hash, name, size, mime)
        }
    }

    internal suspend fun offer(
        c: PeerConn, uri: Uri?, gid: String?, hash: String, name: String,
        size: Long, mime: String
    ) {
        val id = FileCodec.hex(FileCodec.transferId(host.me, c.peer, hash, size, name))
        val existing = xfers[id]
        if (existing != null && existing.dir == "out" && existing.state in ACTIVE) {
            existing.uri = uri; existing.needsFile = false
            if (existing.state != "sending" || existing.conn?.open != true) sendOffer(existing, c)
            return
        }
        val x = Xfer(id, "out", c.peer, gid, name, size, mime, hash, System.currentTimeMillis())
        x.uri = uri
        xfers[id] = x
        persist(x)
        publish()
        host.onHistoryChanged()
        sendOffer(x, c)
        // Teklif zaman aşımı: kabul yoksa yarım kalmasın.
        val gen = ++x.timerGen
        host.scope.launch { offerTimeout(x, gen, this@FileManager) }
    }

    private suspend fun sendOffer(x: Xfer, c: PeerConn) {
        x.key = rnd(32)
        x.conn = c
        val o = JSONObject().put("", "file-offer").put("", x.id)
            .put("name", x.name).put("size", x.size).put("mime", x.mime)
            .put("sha256", x.sha256).put("key", FileCodec.hex(x.key!!))
            .put("chunk", FileCodec.CHUNK).put("", x.ts)
        x.gid?.let { o.put("", it) }
        host.sendFrame(c, o)
    }

    fun onAccept(c: PeerConn, m: JSONObject) {
        val x = xfers[m.optString("")] ?: return
        if (x.dir != "out" || x.peer != c.peer || x.state !in ACTIVE || x.uri == null || x.key == null) return
        x.timerGen++
        val total = FileCodec.chunkCount(x.size)
        val from = m.optLong("from", 0).coerceIn(0, total)
        x.conn = c
        x.accepted = true
        x.resumedFrom = from
        x.done = minOf(x.size, from * FileCodec.CHUNK)
        setState(x, "sending", if (from > 0) "resuming at ${x.pct}%" else "")
        val gen = ++x.gen
        host.scope.launch(Dispatchers.IO) {
            runCatching { pump(x, c, from, gen) }
                .onFailure { host.log("Sending stopped: ${it.message}") }
        }
    }

    /** Parçaları sırayla şifreleyip gönderir. */
    private suspend fun pump(x: Xfer, c: PeerConn, from: Long, gen: Int) {
        val key = x.key ?: return
        val srcUri = x.uri ?: return
        val total = FileCodec.chunkCount(x.size)
        x.sessionBytes = 0
        val idBytes = x.idBytes
        val stream = app.contentResolver.openInputStream(srcUri)
            ?: throw IllegalStateException("could not read the file")
        stream.use { s ->
            s.skipFully(FileCodec.CHUNK * from)
            val buf = ByteArray(FileCodec.CHUNK)
            for (index in from until total) {
                if (x.state != "sending" || x.gen != gen || !c.open) return
                // kanal tamponu dolarken bekle
                while (c.bufferedAmount() > FileCodec.HIGH_WATER && c.open && x.gen == gen) delay(10)
                val len = readFully(s, buf, FileCodec.expectedLen(x.size, index))
                if (len <= 0) break
                if (!c.sendBinary(
                        FileCodec.seal(idBytes, index.toInt(), key, buf, len)
                    )
                ) return
                x.done += len
                x.sessionBytes += len
                host.scope.launch { pumpPublish(this@FileManager) }
            }
        }
        host.scope.launch { pumpVerifyNote(x, gen, this@FileManager) }
    }

    private fun InputStream.skipFully(n0: Long) {
        var n = n0
        val sink = ByteArray(1 shl 16)
        while (n > 0) {
            val k = skip(n)
            if (k > 0) { n -= k; continue }
            val r = read(sink, 0, minOf(sink.size.toLong(), n).toInt())
            if (r <= 0) break
            n -= r
        }
    }

    /** Akış bitene dek en çok [want] bayt okur; okunan bayt sayısını döndürür. */
    private fun readFully(s: InputStream, b: ByteArray, want: Int): Int {
        var i = 0
        while (i < want) {
            val n = s.read(b, i, want - i)
            if (n <= 0) break
            i += n
        }
        return i
    }

    fun onDone(c: PeerConn, m: JSONObject) {
        val x = xfers[m.optString("")] ?: return
        if (x.dir != "out" || x.peer != c.peer || x.state !in ACTIVE) return
        val ok = m.optBoolean("")
        setState(x, if (ok) "done" else "failed", if (ok) "" else "verification failed on the other side")
    }

    fun onReject(c: PeerConn, m: JSONObject) {
        val x = xfers[m.optString("")] ?: return
        if (x.dir != "out" || x.peer != c.peer || x.state !in ACTIVE) return
        x.timerGen++
        setState(
            x, "rejected",
            if (m.optString("reason") == "too-large") "too large for the other side" else "reddedildi"
        )
    }

    /** Gelen teklif — önce doğrulanır; otomatik indirme yok. */
    suspend fun onOffer(c: PeerConn, m: JSONObject) {
        val id = m.optString("")
        val key = m.optString("key")
        val sha = m.optString("sha256").lowercase(Locale.ROOT)
        val size = m.optLong("size", -1)
        if (!isHex(id, 16) || !isHex(key, 32) || !isHex(sha, 32) || size < 0) return
        val gid = m.optString("").ifEmpty { null }
        if (gid != null && (gid != host.groupId || c.kind != "group")) return

        // Kimliğin yerelde hesaplanan değere eşleşmesi — yoksa kayda da girmez.
        val name = FileCodec.cleanName(m.optString("name"))
        val lowerId = id.lowercase(Locale.ROOT)
        if (FileCodec.hex(
                FileCodec.transferId(c.peer, host.me, sha, size, name)
            ) != lowerId
        ) return

        val existing = xfers[lowerId]
        if (existing == null) {
            // Sohbet kaydında bu id için daha önce verilmiş bir karar var mı?
            val past = chat.get(lowerId)
            if (past != null && past.dir == "" && isFile(past.text)) {
                when (meta(past.text).optString("state")) {
                    "done" -> {
                        host.sendFrame(
                            c,
                            JSONObject().put("", "file-done").put("", lowerId).put("", true)
                        )
                        return
                    }
                    "rejected" -> {
                        host.sendFrame(
                            c,
                            JSONObject().put("", "file-reject").put("", lowerId).put("reason", "user")
                        )
                        return
                    }
                }
            }
        }
        if (existing == null || existing.dir != "" || existing.state !in ACTIVE) {
            val x = Xfer(
                lowerId, "", c.peer, gid, name, size,
                m.optString("mime", "application/octet-stream").take(100), sha,
                m.optLong("", System.currentTimeMillis())
            )
            x.conn = c
            x.keyRaw = FileCodec.unhex(key)
            x.part = PartReceiver(File(partDir, "$lowerId.part"), size)
            xfers[lowerId] = x
            if (size > FileCodec.MAX_BYTES) {
                host.sendFrame(
                    c,
                    JSONObject().put("", "file-reject").put("", lowerId).put("reason", "too-large")
                )
                setState(x, "rejected", "too large"); return
            }
            // Yalnız kaydedilir; kullanıcı kabul edene dek bekler.
            persist(x)
            publish()
            host.onHistoryChanged()
            host.log("File offered: $name (" + fmtSize(size) + "" + abbreviate(c.peer))
            return
        }
        // Aynı teklif yeniden geldi (eş yeniden bağlandı): yalnız alanlar güncellenir.
        if (existing.sha256 != sha || existing.size != size) return // kare düşürülür
        existing.conn = c
        existing.keyRaw = FileCodec.unhex(key)
        // Önceden kabul edilmişse kalınan yerden otomatik devam edilir.
        if (!existing.accepted) { publish(); return }
        existing.key = existing.keyRaw
        val from = existing.part?.next() ?: 0L
        setState(existing, "receiving", if (from > 0) "continuing" else "")
        host.sendFrame(c, JSONObject().put("", "file-accept").put("", lowerId).put("from", from))
        if (existing.part?.complete() == true) complete(existing)
    }

    /** Kullanıcı Kabul dedi → file-accept. */
    fun accept(id: String): Job = host.scope.launch {
        val x = xfers[id] ?: return@launch
        if (x.dir != "" || x.state != "offered") return@launch
        x.accepted = true
        val c = x.conn
        if (c == null || !c.open) {
            setState(x, "paused")
            host.log(FileCodec.OFFLINE_MSG)
            return@launch
        }
        x.key = x.keyRaw
        setState(x, "receiving")
        host.sendFrame(
            c,
            JSONObject().put("", "file-accept").put("", id).put("from", x.part?.next() ?: 0L)
        )
        if (x.size == 0L) complete(x)
    }

    fun reject(id: String): Job = host.scope.launch {
        val x = xfers[id] ?: return@launch
        if (x.dir != "" || x.state != "offered") return@launch
        x.conn?.let {
            if (it.open) host.sendFrame(
                it, JSONObject().put("", "file-reject").put("", id).put("reason", "user")
            )
        }
        setState(x, "rejected", "reddettin")
    }

    /** Gelen şifreli parça → aç → yaz. */
    suspend fun onChunk(c: PeerConn, bytes: ByteArray) {
        chunkLock.withLock {
            val frame = FileCodec.parse(bytes) ?: return
            val x = xfers[FileCodec.hex(frame.id)] ?: return
            // İçerik yalnız işlenmekte olan alıcı transferine kabul edilir.
            if (x.dir != "" || x.conn !== c || x.state != "receiving") return
            val part = x.part ?: return
            val next = part.next()
            if (frame.index < next) return // yinelenen parça
            if (frame.index > next) { resync(x); return }
            val data = runCatching { FileCodec.open(frame, x.key!!) }.getOrNull()
            if (data == null) { resync(x); return }
            if (data.size != FileCodec.expectedLen(x.size, frame.index.toLong())) {
                resync(x); return
            }
            withContext(Dispatchers.IO) { chunkWriter(part, frame.index.toLong(), data) }
            x.done = minOf(x.size, (frame.index + 1L) * FileCodec.CHUNK)
            publish(force = false)
            if (frame.index + 1L == part.total) complete(x) // son parça → doğrula
        }
    }

    private suspend fun resync(x: Xfer) {
        val c = x.conn ?: return
        if (!c.open) return
        host.sendFrame(
            c, JSONObject().put("", "file-sync")
                .put("have", JSONArray().put(JSONObject().put("", x.id).put("from", x.part?.next() ?: 0L)))
                .put("out", JSONArray())
        )
    }

    private suspend fun complete(x: Xfer) {
        val part = x.part ?: return
        x.note = "verifying…"
        publish()
        val got = withContext(Dispatchers.IO) { partSha256(part) }
        val ok = got == x.sha256
        x.conn?.let { if (it.open) host.sendFrame(it, JSONObject().put("", "file-done").put("", x.id).put("", ok)) }
        if (!ok) {
            part.delete(); setState(x, "failed", "SHA-256 mismatch, file discarded"); return
        }
        x.savedUri = runCatching { withContext(Dispatchers.IO) { saveToDownloads(x, part.file) } }.getOrNull()
        part.delete()
        setState(x, "done", if (x.savedUri != null) "Downloads/Unicrium" else "could not be saved")
        host.log("File received: ${x.name}")
    }

    private fun saveToDownloads(x: Xfer, src: File): String? {
        val cr = app.contentResolver
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            val values = ContentValues().apply {
                put(MediaStore.Downloads.DISPLAY_NAME, x.name)
                put(MediaStore.Downloads.MIME_TYPE, x.mime)
                put(MediaStore.Downloads.RELATIVE_PATH, "${Environment.DIRECTORY_DOWNLOADS}/Unicrium")
                put(MediaStore.Downloads.IS_PENDING, 1)
            }
            val u = cr.insert(MediaStore.Downloads.EXTERNAL_CONTENT_URI, values) ?: return null
            cr.openOutputStream(u)?.use { out -> src.inputStream().use { it.copyTo(out) } }
            values.clear()
            values.put(MediaStore.Downloads.IS_PENDING, 0)
            cr.update(u, values, null, null)
            return u.toString()
        }
        val dest = File(
            app.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS) ?: return null, x.name
        )
        src.copyTo(dest, overwrite = true)
        return Uri.fromFile(dest).toString()
    }

    fun forget(id: String) {
        if (xfers.remove(id) != null) publish()
    }

    fun cancel(id: String, note: String = "cancelled"): Job = host.scope.launch {
        val x = xfers[id] ?: return@launch
        if (x.state !in ACTIVE) return@launch
        x.timerGen++
        x.conn?.let {
            if (it.open) host.sendFrame(it, JSONObject().put("", "file-cancel").put("", id))
        }
        setState(x, "cancelled", note)
    }

    fun onCancel(c: PeerConn, m: JSONObject) {
        val x = xfers[m.optString("")] ?: return
        if (x.peer != c.peer || x.state !in ACTIVE) return
        x.timerGen++
        setState(x, "cancelled", "the other side cancelled")
    }

    /** Kullanıcının yeniden seçtiği URI aynı dosya mı? */
    fun pickAgain(id: String, uri: Uri): Job = host.scope.launch {
        val x = xfers[id] ?: return@launch
        if (x.dir != "out") return@launch
        keep(uri)
        val (_, size, _) = withContext(Dispatchers.IO) { pickAgainDescribe(this@FileManager, uri) }
        if (size != x.size) {
            host.log("This is not the same file (size or SHA-256 differs).")
            return@launch
        }
        val sha = withContext(Dispatchers.IO) { pickAgainHash(this@FileManager, uri) }
        if (sha != x.sha256) {
            host.log("This is not the same file (size or SHA-256 differs).")
            return@launch
        }
        x.uri = uri
        x.needsFile = false
        persist(x)
        publish()
        val c = host.chatConn(x.peer)
        if (c != null && c.open) sendOffer(x, c) else host.ensureChatSession(x.peer)
    }

    fun fmtSize(n: Long): String = when {
        n < 1024 -> "$n" + ""
        n < 1 shl 20 -> "".format(n / 1024.0)
        else -> "".format(n / 1024.0 / 1024.0)
    }

    /** Aktarım hâlâ bellekteyse canlı durumu, değilse geçmiş kaydı döndürür. */
    fun fromHistory(m: ChatStore.Msg): FileUi {
        xfers[m.id]?.let { x ->
            return FileUi(
                x.id, x.dir, x.peer, x.name, x.size, x.mime, x.state, x.pct, line(x),
                x.needsFile && x.uri == null, x.savedUri
            )
        }
        val meta = meta(m.text)
        // Aktif görünen ama bellekte olmayan aktarım başarısız sayılır.
        val state = meta.optString("state").let { if (it in ACTIVE) "failed" else it }
        return FileUi(
            m.id, m.dir, m.from, meta.optString("name"), meta.optLong("size"),
            meta.optString("mime"), state, 0,
            STATE_TEXT[state] ?: state, false, meta.optString("saved").ifEmpty { null }
        )
    }
}
