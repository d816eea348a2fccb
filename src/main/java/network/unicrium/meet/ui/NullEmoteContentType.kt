/*
 * Content-type function that ignores its argument and always returns null.
 */
package network.unicrium.meet.ui

internal object NullEmoteContentType : (Any?) -> Nothing? {
  override fun invoke(item: Any?): Nothing? = null
}
