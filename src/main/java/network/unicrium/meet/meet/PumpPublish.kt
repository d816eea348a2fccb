/*
 * Calls manager.publish(false), while pumpVerifyNote calls publish with no argument.
 */
package network.unicrium.meet.meet

import kotlinx.coroutines.CoroutineScope

/** Publish the current transfer state. */
  suspend fun CoroutineScope.pumpPublish(manager: FileManager) {
      manager.publish(false)
    }
