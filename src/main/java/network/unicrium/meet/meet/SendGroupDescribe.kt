package network.unicrium.meet.meet

import android.net.Uri
import kotlinx.coroutines.CoroutineScope

// Describe the source once before it is offered to every group member.
    suspend fun CoroutineScope.sendGroupDescribe(manager: FileManager, uri: Uri): Triple<String, Long, String> = manager.describe(uri)
