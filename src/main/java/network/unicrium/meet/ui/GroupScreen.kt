/*
 * A group call: a grid with our own tile first and one tile per peer, who is sharing a screen,
 * the group's chat, and the call controls with leave.
 */
package network.unicrium.meet.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.lazy.grid.items
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import network.unicrium.meet.meet.MeetEngine
import org.webrtc.VideoTrack

@Composable
internal fun GroupScreen(engine: MeetEngine, s: MeetEngine.UiState) {
    var text by remember { mutableStateOf("") }
    Column(Modifier.fillMaxSize()) {
        s.sharer?.let { Text("${nameOf(engine, it)} is sharing the screen", color = Accent, modifier = Modifier.padding(8.dp)) }
        LazyVerticalGrid(GridCells.Fixed(2), Modifier.weight(1f).fillMaxWidth()) {
            item(key = "you") { LocalTileItem(engine, s)(this) }
            items(s.tiles, key = TilePeerKey, contentType = NullTileContentType) { t -> Tile(engine, t.track, t.label) }
        }
        LazyColumn(Modifier.weight(0.6f).fillMaxWidth().padding(horizontal = 8.dp)) {
            items(s.groupMessages) { m ->
                Bubble(m.text, me = m.dir == "out", (if (m.dir == "out") "You" else nameOf(engine, m.from)) + " · " + time(m.ts))
            }
        }
        Row(Modifier.fillMaxWidth().padding(horizontal = 8.dp), verticalAlignment = Alignment.CenterVertically) {
            Field("Message", text, Modifier.weight(1f)) { text = it }
            chip("Send", { engine.sendGroupChat(text.trim()); text = "" }, enabled = text.isNotBlank())
        }
        CallControls(engine, s, Modifier, endLabel = "Leave") { engine.leaveGroup() }
    }
}

/** One participant's video with its label; our own is mirrored. */
@Composable
internal fun Tile(engine: MeetEngine, track: VideoTrack?, label: String, isLocal: Boolean = false) {
    Box(Modifier.padding(4.dp).aspectRatio(3f / 4f).background(Elevated)) {
        VideoView(engine, track, Modifier.fillMaxSize(), mirror = isLocal)
        Text(label, color = Muted, fontSize = 12.sp, modifier = Modifier.align(Alignment.BottomStart).padding(6.dp))
    }
}
