/*
 * Builds a click handler that marks the given address as awaiting removal confirmation in the
 * shared state.
 */
package network.unicrium.meet.ui

import androidx.compose.runtime.MutableState

internal fun ContactsTabRemove(address: String, confirmRemove: MutableState<String>): () -> Unit = {
            confirmRemove.value = address
        }
