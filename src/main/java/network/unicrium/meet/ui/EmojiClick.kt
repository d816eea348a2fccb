/*
 * Click callback that passes its stored emoji string to onEmoji.
 */
package network.unicrium.meet.ui

/** Emoji tile tap body. */
internal class EmojiClick(private val onEmoji: (String) -> Unit, private val e: String) : () -> Unit {
  override fun invoke() = onEmoji(e)
}
