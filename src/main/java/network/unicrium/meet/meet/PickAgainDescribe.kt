package network.unicrium.meet.meet

import android.net.Uri
import kotlinx.coroutines.CoroutineScope

/** Describe the source the user picked again. */
  suspend fun CoroutineScope.pickAgainDescribe(manager: FileManager, uri: Uri): Triple<String, Long, String> = manager.describe(uri)
