/*
 * Adapts a per-string key function to an index-based one through items.
 */
package network.unicrium.meet.ui

internal class ItemKeyAt(private val key: (String) -> Any, private val items: List<String>) :
  (Int) -> Any {
  override fun invoke(i: Int): Any = key(items[i])
}
