/*
 * Turns an index into a content type by looking up items first.
 */
package network.unicrium.meet.ui

internal class ItemContentTypeAt(private val contentType: (String) -> Any, private val items: List<String>) :
  (Int) -> Any {
  override fun invoke(i: Int) = contentType(items[i])
}
