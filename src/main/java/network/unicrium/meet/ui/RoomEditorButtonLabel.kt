/*
 * Button label for the group editor: "Create group" for a new room, "Save" when editing one, in
 * the accent color.
 */
package network.unicrium.meet.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

import network.unicrium.meet.meet.MeetEngine

internal class RoomEditorButtonLabel(
	private val room: MeetEngine.RoomView?
) {
	@Composable
	operator fun RowScope.invoke() {
		Text(
			if (room == null) "Create group" else "Save",
			color = Accent
		)
	}
}
