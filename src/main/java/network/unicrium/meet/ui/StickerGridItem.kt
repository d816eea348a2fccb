/*
 * Renders one sticker cell of a lazy grid. The grid passes an index, which selects a sticker name
 * from items. That name picks the drawable through stickerRes and the description text through
 * Emotes.STICKERS, and a tap hands the name to onSticker.
 */
package network.unicrium.meet.ui

import androidx.compose.foundation.Image
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.unit.dp
import network.unicrium.meet.meet.Emotes

/** One sticker in the grid: a local drawable from stickerRes, described via Emotes.STICKERS. */
internal class StickerGridItem(private val items: List<String>, private val onSticker: (String) -> Unit) :
  @Composable (LazyGridItemScope, Int) -> Unit {
  @Composable
  override fun invoke(scope: LazyGridItemScope, i: Int) {
    val s = items[i]
    // The click handler is remembered, keyed on onSticker and the name, so it is rebuilt only when
    // either of them changes.
    Image(
      painter = painterResource(stickerRes(s)),
      contentDescription = "${Emotes.STICKERS[s]} sticker",
      modifier = Modifier
        .padding(4.dp)
        .aspectRatio(1f)
        .clickable(onClick = remember(onSticker, s) { EmoteStickerClick(onSticker, s) }),
    )
  }
}
