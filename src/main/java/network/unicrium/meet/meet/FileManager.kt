/*
 * Sends a file from a Uri to a peer: it reads the file's name, size, type and hash on the IO
 * dispatcher, rejects files over 2 GiB, and waits for an open chat connection before handing
 * everything to offer.
 */
package network.unicrium.meet.meet

import android.net.Uri
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class FileManager {
    fun sendToPeer(peer: String, uri: Uri) {
        scope.launch {
            val p = peer.lowercase()
            keep(uri)
            val (name, size, mime) = withContext(Dispatchers.IO) { describe(uri) }
            // The limit is inclusive: 2147483648 bytes passes, 2147483649 is rejected.
            if (size > 2147483648L) { host.log("File too large (maximum 2 GB)."); return@launch }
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
                    host.log("the other side is offline — both sides must be online to send a file")
                    return@launch
                }
            }
            offer(conn, uri, null, sha, name, size, mime)
        }
    }

}
