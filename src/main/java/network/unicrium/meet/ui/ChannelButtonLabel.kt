/*
 * Labels the channel form's confirm button in the accent color: "Create channel" when no channel
 * is given, "Save" otherwise.
 */
package network.unicrium.meet.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

import network.unicrium.meet.meet.MeetEngine

@Composable
internal fun RowScope.ChannelButtonLabel(channel: MeetEngine.ChannelView?) {
    Text(if (channel == null) "Create channel" else "Save", color = Accent)
}
