package network.unicrium.meet.meet

/** Number of messages in this wallet's inbox. */
fun MeetEngine.inboxCount(): Long = contract.inboxCount(me)
