/*
 * Draws a category heading as small, muted, padded text in the emote grid. It ignores the grid
 * item scope and shows only the name given when the object was built.
 */
package network.unicrium.meet.ui

import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/** Category name heading in the emote grid. */
internal class EmoteLabel(private val name: String) : @Composable (LazyGridItemScope) -> Unit {
  @Composable
  override fun invoke(item: LazyGridItemScope) {
    Text(
      text = name,
      modifier = Modifier.padding(4.dp),
      color = Muted,
      fontSize = 11.sp,
    )
  }
}
