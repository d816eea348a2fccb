/*
 * Change callback that copies each edit into the shared name state unchanged.
 */
package network.unicrium.meet.ui

import androidx.compose.runtime.MutableState

internal class NameDialogNameChange(
	private val name: MutableState<String>
) : (String) -> Unit {
	override fun invoke(it: String) {
		name.value = it
	}
}
