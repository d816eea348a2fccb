/*
 * Callback that runs onDone, closes the current chat, then asks the engine to start a group from
 * this room's other members.
 */
package network.unicrium.meet.ui

import network.unicrium.meet.meet.MeetEngine

internal class RoomInfoStartGroup(private val onDone: () -> Unit, private val engine: MeetEngine, private val room: MeetEngine.RoomView) : () -> Unit {
    override fun invoke() {
        onDone()
        engine.closeChat()
        // Group with at most five of the room's other members
        engine.startGroup(room.members.filter { it != engine.me }.take(5))
    }
}
