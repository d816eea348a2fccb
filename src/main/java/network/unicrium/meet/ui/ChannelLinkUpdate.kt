/*
 * Stores typed channel link text as is, with no trimming or limit.
 */
package network.unicrium.meet.ui

import androidx.compose.runtime.MutableState

internal class ChannelLinkUpdate(
    private val link: MutableState<String>,
) : (String) -> Unit {
    override fun invoke(it: String) {
        link.value = it
    }
}
