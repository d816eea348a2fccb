/*
 * Sends a reject signal to the inviter for the invite's own session.
 */
package network.unicrium.meet.meet

/** Declines the invite by signalling a reject; failures are ignored. */
suspend fun MeetEngine.rejectInvite(invite: MeetEngine.Invite) {
    runCatching { sendSignal(invite.from, invite.session, Protocol.reject()) }
}
