/*
 * Clears askState first, then passes msg.id to engine.deleteForAll, so the flag is already false
 * even if that call throws.
 */
package network.unicrium.meet.ui

import androidx.compose.runtime.MutableState
import network.unicrium.meet.meet.MeetEngine
import network.unicrium.meet.store.ChatStore

class DeletableMessageDeleteForAll(private val engine: MeetEngine, private val msg: ChatStore.Msg, private val askState: MutableState<Boolean>) : () -> Unit {
    override fun invoke() {
        askState.value = false
        engine.deleteForAll(msg.id)
    }
}
