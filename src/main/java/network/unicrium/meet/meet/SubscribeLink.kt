/*
 * Parses a channel link into owner and title, subscribes, then opens that owner's channel.
 */
package network.unicrium.meet.meet

/** Subscribe by pasting a channel's link, then show that channel. */
suspend fun MeetEngine.subscribeLink(link: String) {
    // A link that fails to parse throws here, so nothing is subscribed.
    val (owner, title) = Channels.parse(link) ?: throw IllegalArgumentException("This is not a channel link")
    channels.subscribe(owner, title)
    showChannel(owner)
}
