/*
 * Draws one conversation row in a lazy list, with a title, a one-line preview and an unread badge,
 * and routes taps on it. The title depends on the peer kind. Channel and room peers are looked up
 * in the passed maps by the id after their prefix, with a generic label as fallback, and other
 * peers are named through nameOf. The click handler from ChatsTabRowClick checks the same rooms
 * map, so a room missing from it goes to the invite state instead of opening the chat.
 */
package network.unicrium.meet.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Badge
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import network.unicrium.meet.meet.Channels
import network.unicrium.meet.meet.MeetEngine
import network.unicrium.meet.meet.Rooms

@Composable
internal fun LazyItemScope.ChatsTabRow(row: MeetEngine.ConversationRow, engine: MeetEngine, rooms: Map<String, MeetEngine.RoomView>, invite: MutableState<String?>, channels: Map<String, MeetEngine.ChannelView>) {
    Row(
        Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(10.dp))
            .background(Elevated)
            .border(1.dp, Border, RoundedCornerShape(10.dp))
            .clickable(onClick = ChatsTabRowClick(row, engine, rooms, invite))
            .padding(12.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // Channel and room peers carry a two-character prefix before their id.
        val title = when {
            // The channel check runs before the room check, so a peer that both helpers accept is
            // shown as a channel.
            Channels.isChannel(row.peer) -> "📢 " + (channels[row.peer.drop(2)]?.name ?: "Channel")
            Rooms.isRoom(row.peer) -> "👥 " + (rooms[row.peer.drop(2)]?.name ?: "Group")
            else -> nameOf(engine, row.peer)
        }
        // With fill = false the title may take less than its weighted share of the row, and both
        // texts are cut to a single ellipsized line.
        Text(
            title,
            color = Accent,
            fontSize = 13.sp,
            fontFamily = FontFamily.Monospace,
            maxLines = 1,
            overflow = TextOverflow.Ellipsis,
            modifier = Modifier.weight(1f, fill = false),
        )
        Spacer(Modifier.width(10.dp))
        Text(
            row.preview,
            color = Muted,
            fontSize = 13.sp,
            maxLines = 1,
            overflow = TextOverflow.Ellipsis,
            modifier = Modifier.weight(1f),
        )
        // The badge appears only for a positive count, so zero hides it.
        if (row.unread > 0) {
            Badge(containerColor = Accent) { Text("${row.unread}") }
        }
    }
}

// A room the user is not in yet is handed to the invite state; any other row opens its chat.
private fun ChatsTabRowClick(row: MeetEngine.ConversationRow, engine: MeetEngine, rooms: Map<String, MeetEngine.RoomView>, invite: MutableState<String?>): () -> Unit = {
    if (Rooms.isRoom(row.peer) && rooms[row.peer.drop(2)] == null) invite.value = row.peer
    else engine.openChat(row.peer)
}
