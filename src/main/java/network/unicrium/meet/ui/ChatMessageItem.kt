/*
 * Draws the message at the given index of a lazy list, with its content wrapped in
 * DeletableMessage.
 */
package network.unicrium.meet.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State

import network.unicrium.meet.meet.FileManager
import network.unicrium.meet.meet.MeetEngine
import network.unicrium.meet.store.ChatStore

@Composable
internal fun LazyItemScope.ChatMessageItem(
    items: List<ChatStore.Msg>,
    index: Int,
    engine: MeetEngine,
    room: MeetEngine.RoomView?,
    shared: Boolean,
    isChannel: Boolean,
    isRoom: Boolean,
    files: State<Map<String, FileManager.FileUi>>,
) {
    val m = items[index]
    // This flag is true only when a room is present and its mine flag is true, so a null room
    // gives false.
    DeletableMessage(engine, m, room?.mine == true) {
        MessageContent(m, shared, engine, isChannel, isRoom, files)
    }
}
