/*
 * Removes the contact at address through the engine, then clears removeState; if removeContact throws,
 * removeState stays set.
 */
package network.unicrium.meet.ui

import androidx.compose.runtime.MutableState
import network.unicrium.meet.meet.MeetEngine

class ContactsTabRemoveContact(private val engine: MeetEngine, private val address: String, private val removeState: MutableState<String?>) : () -> Unit {
    override fun invoke() {
        engine.removeContact(address); removeState.value = null
    }
}
