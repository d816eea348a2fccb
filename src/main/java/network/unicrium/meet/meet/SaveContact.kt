/*
 * Checks and saves a local contact name for the unlocked wallet, updates the cached row and the
 * observable contacts map, then reports the result.
 */
package network.unicrium.meet.meet

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Attach a local name to an address, then report the error (or null) to [done]
 * on the main thread.
 */
internal suspend fun MeetEngine.saveContactNow(address: String, name: String, done: (String?) -> Unit = NoOpCallback) {
    val a = AddressParser.parse(address)?.lowercase()
    val title = name.trim().take(64)
    // The first failing check wins. For example, a bad address with a blank name reports "Invalid
    // address". The name is trimmed before the empty check, so a name of only spaces is rejected.
    val err = when {
        a == null -> "Invalid address"
        title.isEmpty() -> "A name is required"
        me == null -> "The wallet is locked"
        else -> null
    }
    if (err == null) {
        // The store write runs on the IO dispatcher, and the row it returns replaces the cached
        // one.
        contactRows[a!!] = withContext(Dispatchers.IO) {
            contactStore.put(me!!, contactRows[a], a, title)
        }
        _contacts.value = _contacts.value + (a to title)
        refreshConversations()
    }
    withContext(Dispatchers.Main) { done(err) }
}
