/*
 * Tracks at most one inbound ring, with times supplied by the caller, so timeouts happen only when
 * timeout() is called. start() installs a ring. accept, reject, cancel and timeout all route
 * through end(), which clears active, records lastEnd and keeps cancelled or missed rings. The
 * caller id is lowercased when stored and again when compared in cancel().
 */
package network.unicrium.meet.meet

/**
 * Ringing lifecycle, independent of transport.
 *
 * - One active ring at a time; an offer on another session replaces it and is reported as replaced.
 * - A repeated OFFER for the session already ringing is an IDEMPOTENT retry and starts nothing.
 * - Cancelled and missed rings are kept in [missed] until [clearMissed].
 */
class RingMachine(val timeoutMs: Long = DEFAULT_TIMEOUT_MS) {
    enum class Kind { CALL, GROUP }
    enum class End { ACCEPTED, REJECTED, CANCELLED, MISSED, REPLACED }
    data class Ring(val session: String, val from: String, val kind: Kind, val startedAt: Long)
    data class StartResult(val started: Ring?, val replaced: Ring?)

    var active: Ring? = null
        private set
    var lastEnd: End? = null
        private set
    private val _missed = mutableListOf<Ring>()
    val missed: List<Ring> get() = _missed

    /** Start ringing for an inbound OFFER. An equal session is an idempotent retry. */
    fun start(session: String, from: String, kind: Kind, now: Long): StartResult {
        val current = active
        // A repeat returns two nulls even if from or kind differ, and startedAt is not refreshed,
        // so the timeout still counts from the first offer.
        if (current != null && current.session == session) return StartResult(null, null)
        val ring = Ring(session, from.lowercase(), kind, now)
        active = ring
        // The displaced ring is handed back only here; it does not touch lastEnd or missed.
        return StartResult(ring, current)
    }

    fun accept(session: String): Ring? = end(session, End.ACCEPTED)
    fun reject(session: String): Ring? = end(session, End.REJECTED)
    /** The caller stops. Only the ringing caller's own session is affected. */
    fun cancel(session: String, from: String): Ring? {
        val current = active ?: return null
        // A session or caller mismatch leaves the ring active.
        return if (current.session == session && current.from == from.lowercase())
            end(session, End.CANCELLED) else null
    }

    fun timeout(session: String, now: Long): Ring? {
        val current = active ?: return null
        // With timeoutMs 45000 and startedAt 1000, now 46000 ends the ring as MISSED, while now
        // 45999 returns null and the ring keeps ringing.
        return if (current.session == session && now - current.startedAt >= timeoutMs)
            end(session, End.MISSED) else null
    }

    private fun end(session: String, how: End): Ring? {
        val current = active ?: return null
        if (current.session != session) return null
        active = null
        lastEnd = how
        // Accepted and rejected rings are not kept.
        if (how == End.CANCELLED || how == End.MISSED) _missed.add(current)
        return current
    }

    fun clearMissed() = _missed.clear()

    companion object {
        const val DEFAULT_TIMEOUT_MS = 45_000L
    }
}
