/*
 * Saves the channel form by splitting the mirrors text into entries, then creating or editing the
 * channel, then running the completion callback.
 */
package network.unicrium.meet.ui

import androidx.compose.runtime.MutableState

import network.unicrium.meet.meet.MeetEngine

internal class ChannelSaveAction(
    private val channel: MeetEngine.ChannelView?,
    private val engine: MeetEngine,
    private val onDone: () -> Unit,
    private val mirrors: MutableState<String>,
    private val name: MutableState<String>,
    private val about: MutableState<String>,
) : () -> Unit {
    override fun invoke() {
        // Whitespace, commas and semicolons all separate entries, and blank pieces are dropped;
        // for example " a, b;;c" gives [a, b, c].
        val m = mirrors.value.split(Regex("[\\s,;]+")).filter { it.isNotBlank() }
        // A null channel means create mode.
        if (channel == null) {
            engine.createChannel(name.value, about.value, m)
        } else {
            engine.editChannel(channel.cid, name.value, about.value, m)
        }
        onDone()
    }
}
