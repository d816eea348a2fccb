/*
 * Callback that runs onDone and then asks the engine to forget the room identified by its gid.
 */
package network.unicrium.meet.ui

import network.unicrium.meet.meet.MeetEngine

internal class RoomInfoForgetRoom(private val onDone: () -> Unit, private val engine: MeetEngine, private val room: MeetEngine.RoomView) : () -> Unit {
    override fun invoke() {
        onDone()
        engine.forgetRoom(room.gid)
    }
}
