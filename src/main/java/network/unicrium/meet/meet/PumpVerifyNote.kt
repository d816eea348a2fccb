/*
 * Updates a sending transfer's note and republishes its state.
 */
package network.unicrium.meet.meet

import kotlinx.coroutines.CoroutineScope

// While still sending in the same generation, note that the other side is
      // verifying so a long pause doesn't look like a freeze.
      suspend fun CoroutineScope.pumpVerifyNote(x: FileManager.Xfer, gen: Int, manager: FileManager) {
        // A mismatched gen means a newer send began, so this note is stale.
        if (x.state == "sending" && x.gen == gen) { x.note = "the other side is verifying…"; manager.publish() }
      }
