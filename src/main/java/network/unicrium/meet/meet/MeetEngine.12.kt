/*
 * Manages incoming-invite ringing, missed-call counting and call teardown for the meeting engine.
 * An invite held in invite is rung by startRing, which asks RingMachine to start and arms ringJob;
 * after ring.timeoutMs that timer takes the prompt down and reports a timeout. declineInvite and
 * stopRing can end the ring earlier. Whenever RingMachine hands back an ended ring whose lastEnd
 * is CANCELLED or MISSED, surfaceMissed bumps the count in _state and posts a notification, and
 * clearMissed resets it. hangup runs endCall on scope, which may send a hangup frame and then
 * closes the connection and returns the UI to the lobby.
 */
package network.unicrium.meet.meet

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import network.unicrium.meet.notify.CallNotifier
import org.json.JSONObject
import org.webrtc.VideoTrack

// This file shows part of the MeetEngine class. It covers declining invites, ringing and
// timeouts, missed-call bookkeeping, hanging up and the list of media connections.
// Members declared in other parts of the class that this part uses:
//   fun getScope(): CoroutineScope
//   fun getRtc(): Rtc
//   fun getNotifier(): CallNotifier?
//   fun log(text: String)
//   private fun short_(a: String): String
//   suspend fun sendSignal(to: String, session: String, body: JSONObject): String
//   fun closeConn(c: PeerConn)
//   suspend fun sendFrame(c: PeerConn, inner: JSONObject): Boolean
//   private suspend fun resetScreen()
//   class UiState
class MeetEngine : PeerConn.Listener {
    /**
     * Every coroutine here is launched on this scope, so it must be initialised before
     * declineInvite, startRing or hangup is called.
     */
    private lateinit var scope: CoroutineScope

    /** Android call notifications. */
    private var notifier: CallNotifier? = null

    /**
     * Incoming-invite ring state, kept by [RingMachine]. [ringJob] is the
     * timer that drives [RingMachine.timeout], and [invite] the pending invite.
     */
    private val ring = RingMachine()
    /**
     * Only one timer is kept: startRing cancels the old one before storing a new one, and decline
     * and stopRing cancel it when the ring ends.
     */
    private var ringJob: Job? = null
    /** Time of the last activity, in epoch ms. */
    @Volatile private var lastActivity: Long = 0L
    /**
     * Matched against the session of a decline or timeout, and cleared before any suspending send
     * so a later check finds no invite.
     */
    private var invite: Invite? = null
    /** The current one-to-one call, if any. */
    private var call: Call? = null
    /** The current group call, if any. */
    private var group: Group? = null

    private class Invite(
        val from: String,
        val session: String,
        val sdp: JSONObject,
        /** Group this invite belongs to, if any. */
        val gid: String?,
        /** Group members named by the invite. */
        val members: List<String>,
    )

    /** A one-to-one call: its connection, the peer's address and the session. */
    private class Call(val conn: PeerConn, val peer: String, val session: String)

    private lateinit var _state: MutableStateFlow<UiState>
    /** Saved contact names, keyed by lowercase address. */
    private lateinit var _contacts: MutableStateFlow<Map<String, String>>
    private val conns = HashMap<String, PeerConn>()

    /** Record a missed call. */
    private fun recordMissed(from: String, kind: RingMachine.Kind) {
        /**
         * Goes straight to surfaceMissed without consulting RingMachine, so each call adds exactly
         * one missed call.
         */
        surfaceMissed(from, kind)
    }

    /** Reset the missed-call counts. */
    fun clearMissed() {
        // The ring machine's count, the UI count and the notification are all reset, and the
        // notifier step is skipped when it is null.
        ring.clearMissed()
        _state.update { it.copy(missedCalls = 0, missedFrom = "") }
        notifier?.clearMissed()
    }

    /** Screens. */
    enum class Screen { LOBBY, INCOMING, CALL, GROUP }

    /** A group call: `host` wired to every `members` peer over WebRTC. */
    private class Group(val gid: String, val host: String, val members: List<String>) {
        /**
         * Insertion order is kept, so mediaConns lists group connections in the order they were
         * added.
         */
        val conns = LinkedHashMap<String, PeerConn>()
        val videos = HashMap<String, VideoTrack>()
    }

    private lateinit var log: StateFlow<List<String>>

    /**
     * Decline the invite `session`: clear the prompt, stop ringing and send
     * the caller a reject. A no-op when a different (newer) invite is
     * showing — pass null to decline whatever is showing.
     */
    fun declineInvite(session: String? = null) = scope.launch {
        val inv = invite ?: return@launch
        // With invite "s2" showing, declineInvite("s1") returns here and changes nothing, while
        // declineInvite(null) declines "s2".
        if (session != null && session != inv.session) return@launch
        invite = null
        // A null result means no ring ended for this session, so the timer and notification are
        // left untouched.
        ring.reject(inv.session)?.let {
            ringJob?.cancel()
            notifier?.ringStop()
            // A decline is counted as missed only when RingMachine recorded the end as CANCELLED
            // or MISSED.
            if (ring.lastEnd == RingMachine.End.CANCELLED || ring.lastEnd == RingMachine.End.MISSED) surfaceMissed(it.from, it.kind)
        }
        // The screen returns to the lobby even when no ring was stopped.
        _state.update { it.copy(screen = Screen.LOBBY) }
        // Best effort: a failed send is ignored.
        runCatching { sendSignal(inv.from, inv.session, Protocol.reject()) }
    }

    // ── Incoming ring (RingMachine-owned) ──
    /** The saved contact name with the short address, or just the short address. */
    private fun displayName(addr: String): String {
        // The address is lowercased before the lookup, so an address differing only in letter case
        // still finds its saved name.
        val c = _contacts.value[addr.lowercase()]
        return if (c != null) "$c · ${short_(addr)}" else short_(addr)
    }

    /**
     * Start ringing for an incoming invite: notify, and arm a timeout after
     * which the invite expires and the ring ends.
     */
    private fun startRing(session: String, from: String, kind: RingMachine.Kind) {
        lastActivity = System.currentTimeMillis()
        // A null started means RingMachine refused the ring, so nothing is notified and no timer
        // is armed.
        val r = ring.start(session, from, kind, System.currentTimeMillis()).started ?: return
        notifier?.ringStart(r, displayName(from))
        ringJob?.cancel()
        ringJob = scope.launch {
            delay(ring.timeoutMs)
            // After the wait, a ring that was answered, declined or replaced by another session is
            // left alone.
            if (ring.active?.session != session) return@launch // answered/ended since
            // Only the prompt for this same session is removed; a newer invite stays on screen.
            invite?.let { inv ->
                if (inv.session == session) {
                    // Take the expired prompt down.
                    invite = null
                    _state.update { it.copy(screen = Screen.LOBBY) }
                    // Run on its own coroutine so the timer goes on to ring.timeout without
                    // waiting for it.
                    scope.launch { inviteExpired(inv) }
                }
            }
            val r = ring.timeout(session, System.currentTimeMillis())
            if (r != null) {
                // Cancelling the running job only takes effect at a suspension point, so the
                // non-suspending steps below still run.
                ringJob?.cancel()
                notifier?.ringStop()
                if (ring.lastEnd == RingMachine.End.CANCELLED || ring.lastEnd == RingMachine.End.MISSED) surfaceMissed(r.from, r.kind)
            }
        }
    }

    /** Stop ringing via [how]: cancel the timeout, stop the ring notification,
     * and surface a missed call when the ring ended cancelled or missed. */
    private fun stopRing(how: () -> RingMachine.Ring?) {
        // how performs the RingMachine transition; a null result means nothing ended, so no side
        // effect happens.
        val r = how() ?: return
        ringJob?.cancel()
        notifier?.ringStop()
        if (ring.lastEnd == RingMachine.End.CANCELLED || ring.lastEnd == RingMachine.End.MISSED) surfaceMissed(r.from, r.kind)
    }

    /** Bump the missed-call count, log it and post the missed-call notification. */
    private fun surfaceMissed(from: String, kind: RingMachine.Kind) {
        // One more than the current count, for example 2 becomes 3; the same n goes to the UI and
        // the notification.
        val n = _state.value.missedCalls + 1
        _state.update { it.copy(missedCalls = n, missedFrom = from) }
        log("Missed ${if (kind == RingMachine.Kind.GROUP) "group invitation" else "call"}: ${short_(from)}")
        notifier?.missed(displayName(from), kind, n)
    }

    /** The connections carrying media: the call's one, or the group's. */
    private fun mediaConns(): List<PeerConn> = call?.let { listOf(it.conn) } ?: group?.conns?.values?.toList() ?: emptyList()

    /**
     * Returns the launched Job; the peer is always told about the hangup.
     */
    fun hangup() = scope.launch { endCall(notify = true) }

    /** Tear down the call; with `notify`, send the peer a hangup first. */
    private suspend fun endCall(notify: Boolean) {
        // With no current call the teardown of the connection is skipped, but the screen and media
        // are still reset.
        call?.let { c ->
            call = null
            if (notify) {
                // Best effort: the result is not checked.
                sendFrame(c.conn, Protocol.hangup())
                scope.launch { endCallCleanup(c) }
                // Waits 800 ms after the hangup frame so it can go out before the connection
                // closes; without notify the close is immediate.
                delay(800) // give the hangup frame time before closing
            }
            closeConn(c.conn)
        }
        resetScreen()
        rtc.stopMedia()
        // The peer and session are cleared so the lobby shows no leftover call.
        _state.update { it.copy(screen = Screen.LOBBY, peer = null, session = null) }
    }

}
