/*
 * Runs a conversation action, reporting any exception's message through roomError and the log
 * instead of rethrowing.
 */
package network.unicrium.meet.meet

internal suspend fun MeetEngine.runRoomAction(block: suspend () -> Unit) {
    try { block() } catch (e: Exception) { roomError.value = e.message; log("Group: ${e.message}") }
}
