/*
 * Action that hands one fixed address and the list state to roomEditorAdd.
 */
package network.unicrium.meet.ui

import androidx.compose.runtime.MutableState

internal class RoomEditorAddAction(
	private val address: String,
	private val listState: MutableState<String>
) : () -> Unit {
	override fun invoke() {
		roomEditorAdd(listState, address)
	}
}
