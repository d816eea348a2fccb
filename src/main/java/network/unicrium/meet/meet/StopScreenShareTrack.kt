/*
 * Launches stopScreenNow(true) on the engine scope, so callers return without suspending.
 */
package network.unicrium.meet.meet

import kotlinx.coroutines.launch

fun MeetEngine.stopScreenShareTrack() { scope.launch { stopScreenNow(true) } }
