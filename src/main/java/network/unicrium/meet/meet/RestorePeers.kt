/*
 * Reopens chat sessions for saved peers through the manager's host, one at a time.
 */
package network.unicrium.meet.meet

import kotlinx.coroutines.CoroutineScope

/** Ensure a chat session for every saved peer. Skips peers that already have an
     open session. */
  suspend fun CoroutineScope.restorePeers(peers: HashSet<String>, manager: FileManager) {
    for (peer in peers) {
      val c = manager.host.chatConn(peer)
      // A null connection also falls through to ensureChatSession.
      if (c != null && c.open) continue
      manager.host.ensureChatSession(peer)
    }
  }
