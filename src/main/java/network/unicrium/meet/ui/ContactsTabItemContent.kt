/*
 * Draws one contact row for a lazy list. The entry at the given index supplies an address and a
 * display name, shown as a name line over address.short() in monospace, followed by four icon
 * buttons. The class is itself the item lambda, so it goes where a LazyItemScope.(Int) content
 * block is expected. Rename and remove only store the address in renameState or removeState, and
 * ContactsTabRemoveContact or ContactsTabClearRemove later set removeState back to null.
 */
package network.unicrium.meet.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Call
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material.icons.filled.Edit
import androidx.compose.material.icons.filled.HourglassEmpty
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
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
import network.unicrium.meet.meet.MeetEngine

class ContactsTabItemContent(
    private val items: List<Map.Entry<String, String>>,
    private val state: MeetEngine.UiState,
    private val engine: MeetEngine,
    private val renameState: MutableState<String?>,
    private val removeState: MutableState<String?>,
) : @Composable (LazyItemScope, Int) -> Unit {
    @Composable
    override fun invoke(scope: LazyItemScope, index: Int) {
        // index must lie in 0 until items.size, otherwise this lookup throws
        // IndexOutOfBoundsException.
        val entry = items[index]
        val address = entry.key
        val name = entry.value
        Row(Modifier.fillMaxWidth().clip(RoundedCornerShape(10.dp)).background(Elevated)
            .border(1.dp, Border, RoundedCornerShape(10.dp))
            .padding(horizontal = 12.dp, vertical = 4.dp),
            verticalAlignment = Alignment.CenterVertically) {
            // weight(1f) gives this column all the width the buttons leave, and a long name is cut
            // to one line with an ellipsis.
            Column(Modifier.weight(1f)) {
                Text(name, color = Accent, maxLines = 1, overflow = TextOverflow.Ellipsis)
                Text(address.short(), color = Muted, fontSize = 11.sp, fontFamily = FontFamily.Monospace)
            }
            // Unlike the call button, this one has no enabled condition, so it works whatever
            // state.ready is.
            IconButton(onClick = { engine.want(address) }) { Icon(Icons.Default.HourglassEmpty, null, tint = Accent) }
            IconButton(onClick = { engine.callContact(address) }, enabled = state.ready) {
                Icon(Icons.Default.Call, null, tint = Accent)
            }
            // Only records the address in the shared state; nothing is renamed here.
            IconButton(onClick = { renameState.value = address }) { Icon(Icons.Default.Edit, null, tint = Muted) }
            IconButton(onClick = { removeState.value = address }) { Icon(Icons.Default.Delete, null, tint = Flame) }
        }
    }
}
