package network.unicrium.meet.meet

import org.json.JSONObject

/** Hands an incoming signaling frame to processSignal, stamped with the current time. */
internal suspend fun MeetEngine.onFrameSignal(conn: PeerConn, session: String, m: JSONObject) = processSignal(conn.peer, session, m, System.currentTimeMillis())
