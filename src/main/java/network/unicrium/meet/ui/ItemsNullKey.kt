/*
 * Ignores its argument and always returns null.
 */
package network.unicrium.meet.ui

internal object ItemsNullKey : (Any?) -> Nothing? {
    override fun invoke(p1: Any?): Nothing? {
        return null
    }
}
