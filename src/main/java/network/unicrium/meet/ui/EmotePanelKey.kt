/*
 * Turns a per-item key function into index form by reading items[index].
 */
package network.unicrium.meet.ui

class EmotePanelKey(private val key: (Any?) -> Any?, private val items: List<Any?>) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = key(items[index])
}
