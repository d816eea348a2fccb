package network.unicrium.meet.meet

import kotlinx.coroutines.CoroutineScope

/** Compute this part's SHA-256 as hex. */
suspend fun CoroutineScope.partSha256(part: PartReceiver): String = part.sha256Hex()
