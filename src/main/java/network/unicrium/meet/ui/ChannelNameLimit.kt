/*
 * Stores typed name text, keeping only its first 64 characters.
 */
package network.unicrium.meet.ui

import androidx.compose.runtime.MutableState

internal class ChannelNameLimit(
    private val name: MutableState<String>,
) : (String) -> Unit {
    override fun invoke(it: String) {
        name.value = it.take(64)
    }
}
