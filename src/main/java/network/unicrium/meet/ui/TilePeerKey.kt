/*
 * Key function that identifies each tile by its peer value.
 */
package network.unicrium.meet.ui

import network.unicrium.meet.meet.MeetEngine

internal object TilePeerKey : (MeetEngine.Tile) -> Any {
  override fun invoke(it: MeetEngine.Tile): Any = it.peer
}
