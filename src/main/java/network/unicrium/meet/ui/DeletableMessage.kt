/*
 * Wraps one chat message so that a long press asks how to delete it: for me only, or for
 * everyone. Deleting for everyone is offered for our own messages, or for any message when the
 * caller says we own the room.
 */
package network.unicrium.meet.ui

import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import network.unicrium.meet.meet.MeetEngine
import network.unicrium.meet.store.ChatStore

@OptIn(ExperimentalFoundationApi::class)
@Composable
internal fun DeletableMessage(
    engine: MeetEngine,
    msg: ChatStore.Msg,
    roomMine: Boolean,
    content: @Composable () -> Unit,
) {
    // Kept as a MutableState object so the delete actions can clear it themselves.
    val askState = remember(msg.id) { mutableStateOf(false) }
    val ask by askState
    // A plain tap does nothing; only the long press opens the dialog.
    Box(Modifier.fillMaxWidth().combinedClickable(onClick = DeletableMessageNoop, onLongClick = { askState.value = true })) {
        content()
    }
    if (ask) {
        // Our own messages, or any message in a room we own, may be deleted for everyone.
        val forAll = msg.dir == "out" || roomMine
        AlertDialog(
            onDismissRequest = DeletableMessageHideAsk(askState),
            title = { Text("Delete message?") },
            text = {
                Column {
                    TextButton(onClick = DeletableMessageDeleteForMe(engine, msg, askState)) { Text("Delete for me") }
                    if (forAll) TextButton(onClick = DeletableMessageDeleteForAll(engine, msg, askState)) {
                        Text("Delete for everyone", color = Flame)
                    }
                }
            },
            confirmButton = {},
            dismissButton = { TextButton(onClick = DeletableMessageHideAsk(askState)) { Text("Cancel") } },
        )
    }
}
