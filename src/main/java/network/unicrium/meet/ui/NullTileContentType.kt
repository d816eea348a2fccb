/*
 * Content-type function that ignores its argument and always returns null.
 */
package network.unicrium.meet.ui

internal object NullTileContentType : (Any?) -> Nothing? {
  override fun invoke(item: Any?): Nothing? = null
}
