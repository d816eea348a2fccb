/*
 * Name field change handler that keeps at most the first 64 characters typed.
 */
package network.unicrium.meet.ui

import androidx.compose.runtime.MutableState

internal class RoomEditorNameChange(
	private val nameState: MutableState<String>
) : (String) -> Unit {
	override fun invoke(it: String) {
		nameState.value = it.take(64)
	}
}
