/*
 * Group editor save: parses the address text, creates a room when room is null or edits it by gid,
 * then calls onDone.
 */
package network.unicrium.meet.ui

import androidx.compose.runtime.MutableState

import network.unicrium.meet.meet.MeetEngine

internal class RoomEditorSaveAction(
	private val room: MeetEngine.RoomView?,
	private val engine: MeetEngine,
	private val onDone: () -> Unit,
	private val listState: MutableState<String>,
	private val nameState: MutableState<String>
) : () -> Unit {
	override fun invoke() {
		// Addresses, separated by whitespace, commas or semicolons.
		val addrs = listState.value.split(Regex("[\\s,;]+")).filter { it.isNotBlank() }
		if (room == null) engine.createRoom(nameState.value, addrs) else engine.editRoom(room.gid, nameState.value, addrs)
		onDone()
	}
}
