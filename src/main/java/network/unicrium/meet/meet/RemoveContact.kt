/*
 * removeContactRow deletes a contact by row id from contactStore, and nothing else is updated there.
 *
 * Deletes a contact's row and state entry, then refreshes conversations.
 */
package network.unicrium.meet.meet

import kotlinx.coroutines.withContext

internal suspend fun MeetEngine.removeContactRow(id: String) {
        contactStore.delete(id)
    }

/** Delete a contact locally. */
internal suspend fun MeetEngine.removeContactNow(address: String) {
    val addr = address.lowercase()
    // Storage deletion runs on IO only if a cached row existed.
    contactRows.remove(addr)?.let { withContext(kotlinx.coroutines.Dispatchers.IO) { removeContactRow(it) } }
    _contacts.value = _contacts.value - addr
    refreshConversations()
}
