/*
 * Subscribes to the channel whose link is currently in the state, then runs the completion
 * callback.
 */
package network.unicrium.meet.ui

import androidx.compose.runtime.MutableState

import network.unicrium.meet.meet.MeetEngine

internal class ChannelSubscribe(
    private val engine: MeetEngine,
    private val onDone: () -> Unit,
    private val link: MutableState<String>,
) : () -> Unit {
    override fun invoke() {
        engine.subscribe(link.value)
        onDone()
    }
}
