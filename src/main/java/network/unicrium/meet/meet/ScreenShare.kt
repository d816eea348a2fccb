/*
 * Decides whose screen share is shown when several peers share at once. The newest share takes
 * over; when two start at the same millisecond, the lower address wins. Every peer applies the
 * same rule to the same announced start times, so all of them show the same sharer.
 */
package network.unicrium.meet.meet

object ScreenShare {

    /** One peer's share: its address and the start time it announced. */
    data class Share(val addr: String, val ts: Long)

    /** Whether [mine] gives way to [theirs]. */
    fun yields(mine: Share, theirs: Share): Boolean = winner(listOf(mine, theirs)) == theirs

    /** The share to display, or null when nobody shares. */
    fun winner(shares: List<Share>): Share? =
        shares.maxWithOrNull(compareBy<Share> { it.ts }.thenByDescending { it.addr.lowercase() })
}
