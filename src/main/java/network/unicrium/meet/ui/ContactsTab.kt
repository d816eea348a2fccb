/*
 * Renders the contacts tab. At the top is a form that saves an address with an optional nickname
 * through the engine, and below it are the saved contacts from engine.state.contacts, sorted, each
 * a ContactsTabItemContent row; a tap on a row opens its chat. The row's edit and delete buttons
 * only store the contact's address in a shared state, which opens the rename dialog or the remove
 * confirmation, so at most one contact is renamed or waiting for removal at a time.
 */
package network.unicrium.meet.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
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
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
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
    // the row and the dialog actions; null means no removal is pending.
    val confirmRemoveState = remember { mutableStateOf<String?>(null) }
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
        val entries = st.contacts.entries.sortedWith(ContactsTabSortComparator())
        val row = ContactsTabItemContent(entries, st, engine, renamingState, confirmRemoveState)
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
                        ContactSavedToast(ctx)(err)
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
            contentType = ContactsTabContentTypeAt(ContactsTabNullContentType(), entries),
        ) { i ->
            // The row has no message button, so a tap on it opens the chat.
            Box(Modifier.clickable(onClick = ContactsTabOpenChat(engine, entries[i].key))) { row(this@items, i) }
        }
    }

    renaming?.let { addr ->
        NameDialog(st.contacts[addr] ?: "", onSave = { engine.renameContact(addr, it.trim()); renaming = null }, onDismiss = { renaming = null })
    }
    confirmRemove?.let { addr ->
        AlertDialog(
            onDismissRequest = ContactsTabClearRemove(confirmRemoveState),
            title = { Text("Remove contact?") },
            text = { Text(nameOf(engine, addr), color = Muted) },
            confirmButton = { TextButton(onClick = ContactsTabRemoveContact(engine, addr, confirmRemoveState)) { Text("Remove", color = Flame) } },
            dismissButton = { TextButton(onClick = ContactsTabClearRemove(confirmRemoveState)) { Text("Cancel") } },
        )
    }
}
