/*
 * Renders the contacts tab. At the top is a form that saves an address with an optional nickname
 * through the engine, and below it is the list of saved contacts from engine.state.contacts, each
 * with message, call, rename and remove actions. Renaming and removing take two steps. The row's
 * chip only stores the contact's address in a shared state, and the row whose key matches then
 * shows a nickname field with Save, or a Confirm remove chip. Each state holds one address, so at
 * most one contact is being renamed and at most one is waiting for removal confirmation.
 */
package network.unicrium.meet.ui

import android.widget.Toast
import androidx.compose.foundation.background
import androidx.compose.foundation.border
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
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import network.unicrium.meet.meet.MeetEngine

@Composable
internal fun ContactsTab(engine: MeetEngine) {
    val ctx = LocalContext.current
    val st by engine.state.collectAsState()

    // Manual Send-to-Contacts entry.
    var address by remember { mutableStateOf("") }
    var nickname by remember { mutableStateOf("") }
    // This is kept as a MutableState object rather than only a delegate, so it can be passed to
    // ContactsTabRemove; an empty string means no removal is pending.
    val confirmRemoveState = remember { mutableStateOf("") }
    var confirmRemove by confirmRemoveState
    // This follows the same pattern for renaming, where null means no contact is being edited.
    val renamingState = remember { mutableStateOf<String?>(null) }
    var renaming by renamingState

    LazyColumn(
        Modifier
            .fillMaxSize()
            .background(Background)
            .padding(10.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        // The map entries are copied to a list so items can be reached by index, and each item is
        // keyed by its address so its remembered state stays with that contact.
        val entries = st.contacts.entries.toList()
        item {
            // The chip stays disabled while the address field is blank.
            chip(
                "Send to contacts",
                {
                    // The address is sent as typed and the nickname is trimmed, and the callback
                    // receives an error message, or null on success, which the toast then shows.
                    engine.sendToContacts(address, nickname.trim()) { err ->
                        // The fields are cleared only when the contact was saved.
                        if (err == null) {
                            address = ""
                            nickname = ""
                        }
                        Toast.makeText(ctx, err ?: "Saved to contacts", Toast.LENGTH_SHORT).show()
                    }
                },
                enabled = address.isNotBlank(),
            )
        }
        item { Field("Haven address", address) { address = it } }
        item { Field("Nickname (optional)", nickname) { nickname = it } }
        item { Spacer(Modifier.height(8.dp)) }
        item { Text("Contacts", color = Accent, fontSize = 13.sp) }
        // An empty contacts map shows a placeholder line in place of list items.
        if (entries.isEmpty()) item { Text("No contacts yet", color = Muted, fontSize = 12.sp) }
        else items(
            count = entries.size,
            key = ContactsTabKeyAt(ContactsTabEntryKey(), entries),
            contentType = ContactsTabContentTypeAt(ContactsTabNullKey(), entries),
        ) { i ->
            val e = entries[i]
            Column(Modifier.fillMaxWidth().clip(RoundedCornerShape(10.dp)).background(Elevated).border(1.dp, Border, RoundedCornerShape(10.dp)).padding(12.dp)) {
                Text(e.key, color = Accent, fontSize = 13.sp, fontFamily = FontFamily.Monospace)
                // The nickname line is drawn only when the stored value is not blank.
                if (e.value.isNotBlank()) Text(e.value, color = Muted, fontSize = 11.sp, fontFamily = FontFamily.Monospace)
                Spacer(Modifier.height(6.dp))
                Row {
                    chip("Message", ContactsTabOpenChat(engine, e.key)); Spacer(Modifier.width(6.dp))
                    chip("Call", ContactsTabStartCall(engine, e.key)); Spacer(Modifier.width(6.dp))
                    chip("Rename", ContactsTabRename(e.key, renamingState))
                    Spacer(Modifier.width(6.dp))
                    chip("Remove", ContactsTabRemove(e.key, confirmRemoveState))
                }
                if (renaming == e.key) {
                    // This state is remembered per address, so the editor starts from the
                    // contact's current nickname and resets if the item comes to show another
                    // contact.
                    var nn by remember(e.key) { mutableStateOf(e.value) }
                    Spacer(Modifier.height(6.dp))
                    Row {
                        Field("Nickname", nn, Modifier.weight(1f)) { nn = it }
                        // Saving trims the nickname and then clears renaming, which closes the
                        // editor.
                        chip("Save", { engine.renameContact(e.key, nn.trim()); renaming = null })
                    }
                }
                if (confirmRemove == e.key) {
                    Spacer(Modifier.height(6.dp))
                    // After the engine removes the contact, the state is reset to an empty string
                    // so no row keeps showing the confirmation.
                    chip("Confirm remove", { engine.removeContact(e.key); confirmRemove = "" })
                }
            }
        }
    }
}
