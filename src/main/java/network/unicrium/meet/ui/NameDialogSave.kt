/*
 * Save callback that passes the name state's current text to onSave.
 */
package network.unicrium.meet.ui

import androidx.compose.runtime.MutableState

internal class NameDialogSave(
	private val onSave: (String) -> Unit,
	private val name: MutableState<String>
) : () -> Unit {
	override fun invoke() = onSave(name.value)
}
