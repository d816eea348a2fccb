/*
 * Builds a click handler that starts a call to the given address.
 */
package network.unicrium.meet.ui

import network.unicrium.meet.meet.MeetEngine

internal fun ContactsTabStartCall(engine: MeetEngine, address: String): () -> Unit = { engine.startCall(address) }
