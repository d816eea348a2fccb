/*
 * Chooses how one chat message is drawn, with the first matching case winning.
 */
package network.unicrium.meet.ui

import androidx.compose.runtime.Composable
import androidx.compose.runtime.State

import network.unicrium.meet.meet.FileManager
import network.unicrium.meet.meet.MeetEngine
import network.unicrium.meet.store.ChatStore

@Composable
internal fun MessageContent(
    m: ChatStore.Msg,
    shared: Boolean,
    engine: MeetEngine,
    isChannel: Boolean,
    isRoom: Boolean,
    files: State<Map<String, FileManager.FileUi>>,
) {
    // Deleted messages show a placeholder. Files get a file bubble unless shared is set. Channels
    // show only the time. Rooms prefix the sender, or "You" for outgoing. Other chats add status
    // text to outgoing messages and mark them read.
    if (m.status == "deleted") Bubble("This message was deleted",
        me = m.dir == "out",
        meta = time(m.ts))
    else if (FileManager.isFile(m.text) && !shared) FileBubble(engine, m, files = files.value, false)
    else if (isChannel) Bubble(m.text,
        me = m.dir == "out", time(m.ts))
    else if (isRoom) Bubble(m.text,
        me = m.dir == "out",
        (if (m.dir == "out") "You" else nameOf(engine, m.from)) + " · " + time(m.ts))
    else Bubble(m.text,
        me = m.dir == "out",
        time(m.ts) + (if (m.dir == "out") statusText(m.status) else ""),
        read = m.status == "read" && m.dir == "out")
}
