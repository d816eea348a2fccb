/*
 * Stores raw mirrors text unchanged; ChannelSaveAction splits it into entries at save time.
 */
package network.unicrium.meet.ui

import androidx.compose.runtime.MutableState

internal class ChannelMirrorsUpdate(
    private val mirrors: MutableState<String>,
) : (String) -> Unit {
    override fun invoke(it: String) {
        mirrors.value = it
    }
}
