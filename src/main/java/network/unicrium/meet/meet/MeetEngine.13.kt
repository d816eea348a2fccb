/*
 * Manages screen sharing, microphone and camera for the current call or group, keeping a UiState
 * flow in sync. startScreenShare starts the service and capture, puts the screen track on every
 * media connection and announces it with a start time. stopScreenNow undoes these steps and
 * restores the camera. Incoming screen frames update remoteShares, and in a group our share stops
 * when ScreenShare.yields favours the peer's. updateSharer recomputes the displayed sharer after
 * each change.
 */
package network.unicrium.meet.meet

import android.content.Context
import android.content.Intent
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

class MeetEngine(private val app: Context) : PeerConn.Listener {

    /**
     * SupervisorJob keeps one failed launch from cancelling the others, and Main.immediate keeps
     * remoteShares and the other fields on the main thread.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate)

    private val _state = MutableStateFlow(UiState())
    val state: StateFlow<UiState> = _state

    val log: StateFlow<List<String>> = MutableStateFlow<List<String>>(emptyList())

    private var call: Call? = null

    private class Call(val conn: PeerConn, val peer: String, val session: String)

    private var group: Group? = null

    /** Start time of our current share, announced to peers with the screen frames. */
    private var shareTs = 0L

    /** Peers currently sharing their screen: address to the start time of their share. */
    private val remoteShares = HashMap<String, Long>()

    /**
     * Start sharing this device's screen in place of the camera on every media connection.
     * Does nothing without a call or a group.
     */
    fun startScreenShare(data: Intent): Job = scope.launch {
        // With neither a call nor a group there is no connection to put the screen on.
        if (call == null && group == null) return@launch
        try {
            ScreenShareService.startAndAwait(app)
            // The lambda routes a stop through stopScreenShare, so peers are told.
            val track = rtc.startScreen(data) { stopScreenShare() }
            // Set before any frame is sent, so every peer gets the same start time, which yields
            // later compares.
            shareTs = System.currentTimeMillis()
            for (c in mediaConns()) {
                // Simulcast is used only on group connections, never on one-to-one calls.
                c.setVideo(track, sender = true, simulcast = c.kind == "group")
                sendFrame(c, Protocol.screen(true, shareTs))
            }
            _state.update { it.copy(localStream = track, screenSharing = true) }
            updateSharer()
            log("Your screen is being shared.")
        } catch (e: Exception) {
            // On any failure, capture and the service are stopped again.
            rtc.stopScreen()
            ScreenShareService.stop(app)
            log("Could not share the screen: ${e.message}")
        }
    }

    /** Stop sharing and return to the camera. Peers are told. */
    fun stopScreenShare(): Job = scope.launch { stopScreenNow(announce = true) }

    private suspend fun stopScreenNow(announce: Boolean) {
        // Returns when not sharing, so a second stop does nothing.
        if (rtc.screenTrack == null) return
        // Restore the camera on every media connection; with announce, peers learn the share ended.
        for (c in mediaConns()) {
            c.setVideo(rtc.localVideo, sender = false, simulcast = c.kind == "group")
            if (announce) sendFrame(c, Protocol.screen(false, shareTs))
        }
        rtc.stopScreen()
        ScreenShareService.stop(app)
        _state.update { it.copy(localStream = rtc.localVideo, screenSharing = false) }
        updateSharer()
        log("Screen sharing stopped; back to the camera.")
    }

    /** Put the live share on a newly opened peer too and tell it about the share. */
    internal fun screenOnOpen(c: PeerConn) {
        val track = rtc.screenTrack ?: return
        // Only group connections or the current call's own connection count; any other one-to-one
        // connection is ignored.
        if (c.kind != "group" && call?.conn !== c) return
        c.setVideo(track, sender = true, simulcast = c.kind == "group")
        scope.launch { sendFrame(c, Protocol.screen(true, shareTs)) }
    }

    private suspend fun onScreenFrame(c: PeerConn, m: JSONObject) {
        if (c.kind != "group" && call?.conn !== c) return
        if (m.optBoolean("on")) {
            // A missing or non-positive ts falls back to local time; for example, ts 0 becomes the
            // current time.
            val ts = m.optLong("ts").takeIf { it > 0 } ?: System.currentTimeMillis()
            remoteShares[c.peer] = ts
            // If we are sharing in a group and our share yields to theirs, stop ours.
            if (rtc.screenTrack != null && c.kind == "group"
                && ScreenShare.yields(ScreenShare.Share(me, shareTs), ScreenShare.Share(c.peer, ts))) {
                log("${nameOf(c.peer)} took over screen sharing.")
                // Announcing tells every peer that our share ended.
                stopScreenNow(announce = true)
            }
        } else {
            remoteShares.remove(c.peer)
        }
        updateSharer()
    }

    /** Recompute who is sharing (us or a peer) and reflect it in the UI. */
    private fun updateSharer() {
        val remote = remoteShares.map { (addr, ts) -> ScreenShare.Share(addr, ts) }
        // While we share, we are shown as the sharer; otherwise ScreenShare.winner picks among
        // remote shares, and the result is null when there are none.
        val winner = if (rtc.screenTrack != null) me else ScreenShare.winner(remote)?.addr
        _state.update { it.copy(sharer = winner) }
    }

    /** Drop local sharing and all tracking of remote shares. */
    private suspend fun resetScreen() {
        // Peers are not told here.
        stopScreenNow(announce = false)
        remoteShares.clear()
        _state.update { it.copy(screenSharing = false, sharer = null) }
    }

    fun toggleMic() {
        // The new value comes from the current state, so two calls return it to where it started.
        val on = !_state.value.micOn
        rtc.setMicEnabled(on)
        _state.update { it.copy(micOn = on) }
    }

    fun toggleCam() {
        val on = !_state.value.camOn
        rtc.setCameraEnabled(on)
        _state.update { it.copy(camOn = on) }
    }

    fun flipCamera() { rtc.switchCamera() }
}
