/*
 * Renders a row item that shows the given text after a plus sign, in the Accent color.
 */
package network.unicrium.meet.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

/**
 * Usable wherever a composable RowScope lambda is expected; the row receiver is never read.
 */
internal class RoomEditorPlusText(private val name: String) : @Composable (RowScope) -> Unit {
    @Composable
    override fun invoke(scope: RowScope) {
        Text("+ $name", color = Accent)
    }
}
