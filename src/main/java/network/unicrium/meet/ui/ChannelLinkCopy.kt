/*
 * Copies the channel's link through the copy helper, then confirms with a short toast.
 */
package network.unicrium.meet.ui

import android.content.Context
import android.widget.Toast

import network.unicrium.meet.meet.MeetEngine

internal class ChannelLinkCopy(
    private val ctx: Context,
    private val c: MeetEngine.ChannelView,
) : () -> Unit {
    override fun invoke() {
        copy(ctx, c.link)
        Toast.makeText(ctx, "Channel link copied", Toast.LENGTH_SHORT).show()
    }
}
