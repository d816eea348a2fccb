/*
 * Key function that ignores its argument and always returns null.
 */
package network.unicrium.meet.ui

internal object NullEmoteKey : (Any?) -> Nothing? {
  override fun invoke(o: Any?): Nothing? = null
}
