/*
 * Cancels an offer left unanswered for two minutes, via the manager.
 */
package network.unicrium.meet.meet

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay

/** Two minutes to reply; an offer still unanswered on an open connection is cancelled. */
suspend fun CoroutineScope.offerTimeout(x: FileManager.Xfer, gen: Int, manager: FileManager) {
  delay(FileCodec.OFFER_TTL_MS)
  // A differing timerGen means a newer timer superseded this one.
  if (x.timerGen == gen && x.state == "offered" && !x.accepted) {
    val c = x.conn
    if (c != null && c.open) manager.cancel(x.id, "no reply")
  }
}
