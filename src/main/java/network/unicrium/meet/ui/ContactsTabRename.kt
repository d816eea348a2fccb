/*
 * Builds a click handler that marks the given contact as the one being renamed.
 */
package network.unicrium.meet.ui

import androidx.compose.runtime.MutableState

internal fun ContactsTabRename(address: String, rename: MutableState<String?>): () -> Unit = { rename.value = address }
