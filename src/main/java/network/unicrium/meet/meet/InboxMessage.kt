/*
 * Fetches the inbox message at index i for this wallet's address.
 */
package network.unicrium.meet.meet

fun MeetEngine.inboxMessage(i: Long) = contract.message(me, i)
