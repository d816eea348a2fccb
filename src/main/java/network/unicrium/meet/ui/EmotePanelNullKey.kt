/*
 * A key function that ignores its argument and returns null for every item.
 */
package network.unicrium.meet.ui

object EmotePanelNullKey : (Any?) -> Any? {
    override fun invoke(it: Any?): Any? = null
}
