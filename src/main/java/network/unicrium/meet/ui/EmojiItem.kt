/*
 * Renders one emoji cell of a lazy grid as large text. The index picks a string from items, and
 * tapping it sends that string to onEmoji through a remembered EmojiClick.
 */
package network.unicrium.meet.ui

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/** One tappable emoji in the grid. */
internal class EmojiItem(private val items: List<String>, private val onEmoji: (String) -> Unit) :
  @Composable (LazyGridItemScope, Int) -> Unit {
  @Composable
  override fun invoke(scope: LazyGridItemScope, i: Int) {
    val s = items[i]
    // Clickable comes before padding, so the 6 dp padding lies inside the tap area.
    Text(
      text = s,
      modifier = Modifier
        .clickable(onClick = remember(onEmoji, s) { EmojiClick(onEmoji, s) })
        .padding(6.dp),
      fontSize = 24.sp,
    )
  }
}
