/*
 * Records the open time, sends a hello frame, flushes pending deletes, and routes the connection
 * by kind before the file and screen handlers see it.
 */
package network.unicrium.meet.meet

import org.json.JSONObject

/** Runs once a peer connection opens: greet, flush pending work, then route by kind. */
internal suspend fun MeetEngine.onOpenPeer(conn: PeerConn) {
        conn.openedAt = System.currentTimeMillis()
        sendFrame(conn,
            JSONObject().put("t", "hello").put("v", 1).put("sig", 1).put("pq", 1)
        )
        flushDeletes(conn)
        // Kinds other than call, chat or group skip routing but still reach the file and screen
        // handlers below.
        when (conn.kind) {
            "call", "chat" -> {
                chatConns[conn.peer] = conn
                flushChat(conn.peer)
                updateChatStatus()
                rooms.onOpen(conn.peer)
                channels.onOpen(conn.peer)
                renderRooms()
            }
            "group" -> onGroupPeerOpen(conn)
        }
        files.onChannelOpen(conn)
        screenOnOpen(conn)
    }
