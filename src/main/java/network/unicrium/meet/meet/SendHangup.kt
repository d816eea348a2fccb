/*
 * Sends a hangup signal to the call's peer, ignoring any failure.
 */
package network.unicrium.meet.meet

internal suspend fun MeetEngine.sendHangup(c: MeetEngine.Call) {
    runCatching { sendSignal(c.peer, c.session, Protocol.hangup()) }
}
