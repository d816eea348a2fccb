/*
 * Ignores its argument and always returns null.
 */
package network.unicrium.meet.ui

internal object ItemsNullContentType : (Any?) -> Nothing? {
    override fun invoke(item: Any?): Nothing? {
        return null
    }
}
