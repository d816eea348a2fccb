/*
 * Turns a per-item key function into one that takes an index into the items list.
 */
package network.unicrium.meet.ui

internal class ItemsKeyAt(
    private val key: (Any?) -> Any?,
    private val items: List<Any?>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? {
        return key(items[index])
    }
}
