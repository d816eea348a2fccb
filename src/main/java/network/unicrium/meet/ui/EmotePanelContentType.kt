/*
 * Turns a per-item content-type function into index form by reading items[index].
 */
package network.unicrium.meet.ui

class EmotePanelContentType(private val contentType: (Any?) -> Any?, private val items: List<Any?>) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
