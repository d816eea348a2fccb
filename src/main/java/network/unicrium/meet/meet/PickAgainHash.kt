package network.unicrium.meet.meet

import android.net.Uri
import kotlinx.coroutines.CoroutineScope

/** Hash the source the user picked again. */
  suspend fun CoroutineScope.pickAgainHash(manager: FileManager, uri: Uri): String = manager.hashUri(uri)
