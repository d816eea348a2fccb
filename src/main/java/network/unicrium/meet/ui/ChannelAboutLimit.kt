/*
 * Stores edited about text, truncated to its first 300 characters.
 */
package network.unicrium.meet.ui

import androidx.compose.runtime.MutableState

internal class ChannelAboutLimit(
    private val about: MutableState<String>,
) : (String) -> Unit {
    override fun invoke(it: String) {
        about.value = it.take(300)
    }
}
