/*
 * Binds one sticker id to onSticker, so each click passes that id.
 */
package network.unicrium.meet.ui

class EmoteStickerClick(private val onSticker: (String) -> Unit, private val id: String) : () -> Unit {
    override fun invoke() {
        onSticker(id)
    }
}
