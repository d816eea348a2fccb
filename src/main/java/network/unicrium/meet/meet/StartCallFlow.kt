/*
 * Places an outgoing one-to-one call. It normalizes and checks the address, calls pubkey for the
 * target and starts local media. It then records a new initiator connection as the current call,
 * switches the UI to the call screen and signals an offer. Any failure is logged and, unless a call
 * or group was already running, the call is torn down through endCall(false).
 */
package network.unicrium.meet.meet

import kotlinx.coroutines.flow.update
import network.unicrium.meet.crypto.WalletCrypto

/** Caller side of a 1:1 call: look the peer up, create the offer, wait for the answer. */
internal suspend fun MeetEngine.startCallFlow(peer: String) {
    val target = peer.trim().lowercase()
    // A call or group already running is left alone when this one fails.
    val busy = call != null || group != null
    try {
        require(WalletCrypto.isAddress(target)) { "Invalid address" }
        require(target != me) { "You cannot call yourself" }
        require(call == null && group == null) { "You are already in a call" }

        pubkey(target)
        rtc.startMedia()

        val conn = newConn(newSession(), target, "call", media = true)
        // call is set before the offer goes out, so the busy check above rejects a second call
        // started meanwhile.
        call = MeetEngine.Call(conn, target, conn.session)

        _state.update {
            it.copy(
                screen = MeetEngine.Screen.CALL,
                callPeer = target,
                remoteVideo = null,
                localVideo = rtc.localVideo,
                micOn = true, camOn = true,
                callStatus = "Calling…",
            )
        }

        val offer = conn.createOffer()
        sendSignal(target, conn.session, Protocol.offer("call", offer))
        _state.update { it.copy(callStatus = "Waiting for the other side…") }
    } catch (e: Exception) {
        log("Call failed: ${e.message}")
        if (!busy) endCall(false)
    }
}
