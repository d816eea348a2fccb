/*
 * Index 0 connects after 2 seconds and index 2 after 6, so channels connect one after another, not
 * all at once.
 */
package network.unicrium.meet.meet

import kotlinx.coroutines.delay

/**
 * Staggered channel connect: the channel at index [i] waits (i + 1) * 2 seconds before connecting.
 */
internal suspend fun MeetEngine.connectAfterDelay(i: Int, c: Channels.Channel) {
    delay((i + 1) * 2000L)
    channels.connect(c.cid)
}
