/*
 * The open conversation: a header with back, the peer's name and status and the call or info
 * action, a bot's command chips when the peer is a bot, the message list, and the input row with
 * the emoji and sticker panel and file attach. Groups ("g:") and channels ("c:") open their info
 * dialogs from the header; a channel takes posts only from its owner, and a group only once
 * joined. Files go only to 1:1 peers.
 */
package network.unicrium.meet.ui

import androidx.activity.compose.BackHandler
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.GridItemSpan
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.rememberScrollState
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.automirrored.filled.Send
import androidx.compose.material.icons.filled.AttachFile
import androidx.compose.material.icons.filled.Call
import androidx.compose.material.icons.filled.EmojiEmotions
import androidx.compose.material.icons.filled.Info
import androidx.compose.material.icons.filled.Keyboard
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import network.unicrium.meet.meet.Channels
import network.unicrium.meet.meet.Emotes
import network.unicrium.meet.meet.MeetEngine
import network.unicrium.meet.meet.Rooms
import network.unicrium.meet.store.ChatStore

@Suppress("UNCHECKED_CAST")
@Composable
internal fun ChatScreen(engine: MeetEngine, s: MeetEngine.UiState) {
    val peer = s.chatPeer ?: return
    val rooms by engine.roomViews.collectAsState()
    val channels by engine.channelViews.collectAsState()
    val bots by engine.bots.collectAsState()
    val roomError by engine.roomError.collectAsState()
    val files = engine.files.ui.collectAsState()
    val isRoom = Rooms.isRoom(peer)
    val isChannel = Channels.isChannel(peer)
    // Both prefixes are two characters, e.g. "g:abc" looks up "abc".
    val room = if (isRoom) rooms[peer.drop(2)] else null
    val channel = if (isChannel) channels[peer.drop(2)] else null
    val bot = bots[peer]
    val title = when {
        isRoom -> "👥 " + (room?.name ?: peer.drop(2).short())
        isChannel -> "📢 " + (channel?.name ?: peer.drop(2).short())
        bot != null && bot.name.isNotBlank() -> "🤖 " + bot.name
        else -> nameOf(engine, peer)
    }
    // Only the channel owner posts, and a group takes messages once joined.
    val canSend = when {
        isChannel -> channel?.mine == true
        isRoom -> room?.state == "joined"
        else -> true
    }

    var text by rememberSaveable(peer) { mutableStateOf("") }
    var emotes by remember(peer) { mutableStateOf(false) }
    var info by remember(peer) { mutableStateOf(false) }
    var editRoom by remember(peer) { mutableStateOf(false) }
    var editChannel by remember(peer) { mutableStateOf(false) }
    val list = rememberLazyListState()
    // The file picker hands back a content URI, which the file manager offers to the peer.
    val attach = rememberLauncherForActivityResult(ActivityResultContracts.OpenDocument()) { uri ->
        if (uri != null) engine.files.sendToPeer(peer, uri)
    }

    BackHandler { if (emotes) emotes = false else engine.closeChat() }
    // Each new message scrolls the list to the end.
    LaunchedEffect(peer, s.chatMessages.size) {
        if (s.chatMessages.isNotEmpty()) list.animateScrollToItem(s.chatMessages.size - 1)
    }

    Column(Modifier.fillMaxSize().background(Background)) {
        Row(
            Modifier.fillMaxWidth().background(Elevated).padding(horizontal = 4.dp, vertical = 6.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            IconButton(onClick = { engine.closeChat() }) {
                Icon(Icons.AutoMirrored.Filled.ArrowBack, "Back", tint = Accent)
            }
            Column(Modifier.weight(1f)) {
                Text(title, color = Accent, fontSize = 15.sp, maxLines = 1, overflow = TextOverflow.Ellipsis)
                if (s.chatStatus.isNotEmpty()) Text(s.chatStatus, color = Muted, fontSize = 11.sp, maxLines = 2)
            }
            // Calls go to 1:1 peers; groups and channels show their info instead.
            if (isRoom || isChannel) {
                IconButton(onClick = { info = true }, enabled = room != null || channel != null) {
                    Icon(Icons.Default.Info, "Info", tint = Accent)
                }
            } else {
                IconButton(onClick = { engine.startCall(peer) }, enabled = s.ready) {
                    Icon(Icons.Default.Call, "Call", tint = Accent)
                }
            }
        }
        // A bot peer shows what it is and its commands, each sent as "/command".
        if (bot != null) {
            Column(Modifier.fillMaxWidth().padding(horizontal = 10.dp, vertical = 4.dp)) {
                if (bot.about.isNotBlank()) Text(bot.about, color = Muted, fontSize = 12.sp)
                if (bot.commands.isNotEmpty()) Row(Modifier.horizontalScroll(rememberScrollState())) {
                    for (k in bot.commands.indices) {
                        chip("/" + bot.commands[k], SendBotCommand(engine, bot, k)); Spacer(Modifier.width(6.dp))
                    }
                }
            }
        }
        val msgs = s.chatMessages
        LazyColumn(
            Modifier.weight(1f).fillMaxWidth().padding(horizontal = 10.dp),
            state = list,
            verticalArrangement = Arrangement.spacedBy(2.dp),
        ) {
            if (msgs.isEmpty()) item { Text("No messages yet", color = Muted, fontSize = 12.sp, modifier = Modifier.padding(vertical = 12.dp)) }
            // Rows are keyed by message id, so a row keeps its state while messages arrive.
            else items(
                count = msgs.size,
                key = ItemsKeyAt(MessageIdOf as (Any?) -> Any?, msgs) as (Int) -> Any,
                contentType = ItemsContentTypeAt(ItemsNullContentType, msgs),
            ) { i -> ChatMessageItem(msgs, i, engine, room, false, isChannel, isRoom, files) }
        }
        roomError?.let { Text(it, color = Flame, fontSize = 12.sp, modifier = Modifier.padding(horizontal = 10.dp)) }
        if (canSend) {
            if (emotes) EmotePanel(
                onEmoji = { text += it },
                onSticker = { engine.sendChat(Emotes.text(it)) },
            )
            Row(
                Modifier.fillMaxWidth().background(Elevated).padding(horizontal = 4.dp, vertical = 4.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                IconButton(onClick = { emotes = !emotes }) {
                    Icon(if (emotes) Icons.Default.Keyboard else Icons.Default.EmojiEmotions, "Emoji and stickers", tint = Muted)
                }
                // Files travel over a direct connection, so only 1:1 chats attach them.
                if (!isRoom && !isChannel) IconButton(onClick = { attach.launch(arrayOf("*/*")) }) {
                    Icon(Icons.Default.AttachFile, "Send file", tint = Muted)
                }
                OutlinedTextField(
                    text, { text = it.take(4000) }, Modifier.weight(1f),
                    placeholder = { Text(if (isChannel) "Post to the channel" else "Message") },
                    maxLines = 4,
                )
                IconButton(onClick = { engine.sendChat(text); text = "" }, enabled = text.isNotBlank()) {
                    Icon(Icons.AutoMirrored.Filled.Send, "Send", tint = if (text.isNotBlank()) Accent else Muted)
                }
            }
        } else if (isChannel) {
            Text("Only the owner posts in this channel", color = Muted, fontSize = 12.sp, modifier = Modifier.padding(10.dp))
        } else if (room != null) {
            Text("This group is not joined", color = Muted, fontSize = 12.sp, modifier = Modifier.padding(10.dp))
        }
    }

    // Info and edit dialogs for the open group or channel; they close once it is gone.
    if (info && room != null) RoomInfo(engine, room, onEdit = { info = false; editRoom = true }) { info = false }
    if (info && channel != null) ChannelInfo(engine, channel, onEdit = { info = false; editChannel = true }) { info = false }
    if (editRoom && room != null) RoomEditor(engine, room) { editRoom = false }
    if (editChannel && channel != null) ChannelEditor(engine, channel) { editChannel = false }
}

/**
 * The emoji palette by category, each under a full-width heading, followed by the sticker
 * catalog. A tapped emoji goes to [onEmoji]; a tapped sticker id goes to [onSticker].
 */
@Composable
internal fun EmotePanel(onEmoji: (String) -> Unit, onSticker: (String) -> Unit) {
    val stickers = remember { Emotes.STICKERS.keys.toList() }
    LazyVerticalGrid(
        GridCells.Fixed(8),
        Modifier.fillMaxWidth().height(260.dp).background(Elevated).padding(horizontal = 6.dp),
    ) {
        for ((name, emoji) in Emotes.EMOJI) {
            item(key = "label:$name", span = FullLineSpan, contentType = "label") { EmoteLabel(name)(this) }
            // Keys carry the category, so an emoji listed twice stays unique.
            val cell = EmojiItem(emoji, onEmoji)
            items(
                count = emoji.size,
                key = ItemKeyAt({ "$name:$it" }, emoji),
                span = EmotePanelSpan({ _, _ -> GridItemSpan(1) }, emoji),
                contentType = EmotePanelContentType(NullEmoteContentType, emoji),
                itemContent = { cell(this, it) },
            )
        }
        item(key = "label:stickers", span = FullLineSpan, contentType = "label") { EmoteLabel("Stickers")(this) }
        // Stickers take two cells each, four to a line.
        val sticker = StickerGridItem(stickers, onSticker)
        items(
            count = stickers.size,
            key = ItemKeyAt({ "sticker:$it" }, stickers),
            span = ItemSpanAt({ _, _ -> GridItemSpan(2) }, stickers),
            contentType = ItemContentTypeAt({ "sticker" }, stickers),
            itemContent = { sticker(this, it) },
        )
    }
}
