/*
 * Sets removeState back to null without calling the engine.
 */
package network.unicrium.meet.ui

import androidx.compose.runtime.MutableState

class ContactsTabClearRemove(private val removeState: MutableState<String?>) : () -> Unit {
    override fun invoke() {
        removeState.value = null
    }
}
