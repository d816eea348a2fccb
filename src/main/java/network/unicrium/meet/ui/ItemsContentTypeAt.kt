/*
 * Adapts a per-item content-type function to take an index into the items list.
 */
package network.unicrium.meet.ui

internal class ItemsContentTypeAt(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any?>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? {
        return contentType(items[index])
    }
}
