/*
 * Icon button labeled "Scan" in the accent color that runs the given scan callback on each click.
 */
package network.unicrium.meet.ui

import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

internal class RoomEditorScanButton(
	private val scan: () -> Unit
) {
	@Composable
	operator fun invoke() {
		androidx.compose.material3.IconButton(
			onClick = { scan() }
		) {
			Text("Scan", color = Accent)
		}
	}
}
