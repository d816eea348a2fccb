/*
 * Unsubscribes from a channel by its id, running the completion callback before the engine call.
 */
package network.unicrium.meet.ui

import network.unicrium.meet.meet.MeetEngine

internal class ChannelUnsubscribe(
    private val onDone: () -> Unit,
    private val engine: MeetEngine,
    private val c: MeetEngine.ChannelView,
) : () -> Unit {
    override fun invoke() {
        onDone()
        engine.unsubscribe(c.cid)
    }
}
