/*
 * Returns a chat message's id, typed as Any?.
 */
package network.unicrium.meet.ui

import network.unicrium.meet.store.ChatStore

internal object MessageIdOf : (ChatStore.Msg) -> Any? {
    override fun invoke(it: ChatStore.Msg): Any? {
        return it.id
    }
}
