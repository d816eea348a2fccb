/*
 * Callback that runs onDone and then asks the engine to leave the room identified by its gid.
 */
package network.unicrium.meet.ui

import network.unicrium.meet.meet.MeetEngine

internal class RoomInfoLeaveRoom(private val onDone: () -> Unit, private val engine: MeetEngine, private val room: MeetEngine.RoomView) : () -> Unit {
    override fun invoke() {
        onDone()
        engine.leaveRoom(room.gid)
    }
}
