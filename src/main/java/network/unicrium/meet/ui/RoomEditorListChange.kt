/*
 * Address field change handler; stores raw text, parsed only when saving.
 */
package network.unicrium.meet.ui

import androidx.compose.runtime.MutableState

internal class RoomEditorListChange(
	private val listState: MutableState<String>
) : (String) -> Unit {
	override fun invoke(it: String) {
		listState.value = it
	}
}
