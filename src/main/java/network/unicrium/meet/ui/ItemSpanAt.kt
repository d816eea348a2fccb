/*
 * Adapts a span function that takes an item string into the index-based form a lazy grid calls, by
 * looking the string up in items first.
 */
package network.unicrium.meet.ui

import androidx.compose.foundation.lazy.grid.GridItemSpan
import androidx.compose.foundation.lazy.grid.LazyGridItemSpanScope

internal class ItemSpanAt(
  private val span: (LazyGridItemSpanScope, String) -> GridItemSpan,
  private val items: List<String>,
) : (LazyGridItemSpanScope, Int) -> GridItemSpan {
  override fun invoke(scope: LazyGridItemSpanScope, i: Int) = span(scope, items[i])
}
