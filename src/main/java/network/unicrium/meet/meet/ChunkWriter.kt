/*
 * Forwards the chunk and its index to PartReceiver.write, nothing else.
 */
package network.unicrium.meet.meet

import kotlinx.coroutines.CoroutineScope

/** Write one decrypted chunk at its index. */
suspend fun CoroutineScope.chunkWriter(part: PartReceiver, index: Long, plain: ByteArray) {
      part.write(index, plain)
    }
