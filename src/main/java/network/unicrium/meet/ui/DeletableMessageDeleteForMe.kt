/*
 * Clears askState first, then passes msg.id to engine.deleteForMe rather than deleteForAll, so the
 * flag is false even if that call throws.
 */
package network.unicrium.meet.ui

import androidx.compose.runtime.MutableState
import network.unicrium.meet.meet.MeetEngine
import network.unicrium.meet.store.ChatStore

class DeletableMessageDeleteForMe(private val engine: MeetEngine, private val msg: ChatStore.Msg, private val askState: MutableState<Boolean>) : () -> Unit {
    override fun invoke() {
        askState.value = false
        engine.deleteForMe(msg.id)
    }
}
