/*
 * Marks a group read by passing "g:" plus its id to markRead.
 */
package network.unicrium.meet.meet

internal suspend fun MeetEngine.markGroupRead(gid: String) { markRead("g:$gid") }
