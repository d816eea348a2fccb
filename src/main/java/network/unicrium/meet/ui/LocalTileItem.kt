/*
 * Grid item that draws the local participant's video from the current UI state through Tile,
 * labelled "you" and flagged as local.
 */
package network.unicrium.meet.ui

import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.runtime.Composable
import network.unicrium.meet.meet.MeetEngine

/** The local participant's own tile in the group grid. */
internal class LocalTileItem(private val engine: MeetEngine, private val state: MeetEngine.UiState) :
  @Composable (LazyGridItemScope) -> Unit {
  @Composable
  override fun invoke(item: LazyGridItemScope) = Tile(engine, state.localVideo, "you", isLocal = true)
}
