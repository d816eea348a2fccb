package network.unicrium.meet.meet

import org.webrtc.PeerConnection

/**
 * ICE servers for a new peer connection.
 */
internal fun MeetEngine.readIceServers(): List<PeerConnection.IceServer> =
    fetchIce()
