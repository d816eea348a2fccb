/*
 * Span function that gives an item every column of the grid line, whatever the current column
 * count is.
 */
package network.unicrium.meet.ui

import androidx.compose.foundation.lazy.grid.GridItemSpan
import androidx.compose.foundation.lazy.grid.LazyGridItemSpanScope

/** Category label spans the full line. */
internal object FullLineSpan : (LazyGridItemSpanScope) -> GridItemSpan {
  override fun invoke(item: LazyGridItemSpanScope) = GridItemSpan(item.maxLineSpan)
}
