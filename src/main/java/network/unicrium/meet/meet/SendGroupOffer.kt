/*
 * Sends a single group-member offer while holding a permit from a shared semaphore.
 */
package network.unicrium.meet.meet

import android.net.Uri
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.sync.Semaphore

// Offer to one group member, sharing the precomputed hash. The gate limits how
    // many offers run at once.
    suspend fun CoroutineScope.sendGroupOffer(gate: Semaphore, manager: FileManager, conn: PeerConn, uri: Uri, gid: String, sha: String, name: String, size: Long, mime: String) {
      // finally returns the permit even if offer throws or is cancelled, freeing it for waiting
      // offers.
      gate.acquire(); try { manager.offer(conn, uri, gid, sha, name, size, mime) } finally { gate.release() }
    }
