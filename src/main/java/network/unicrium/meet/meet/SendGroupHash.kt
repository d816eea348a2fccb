package network.unicrium.meet.meet

import android.net.Uri
import kotlinx.coroutines.CoroutineScope

// Hash the source once; every member's offer shares this hash.
    suspend fun CoroutineScope.sendGroupHash(manager: FileManager, uri: Uri): String = manager.hashUri(uri)
