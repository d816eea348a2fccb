/*
 * Builds a click handler that opens the chat with the given address.
 */
package network.unicrium.meet.ui

import network.unicrium.meet.meet.MeetEngine

internal fun ContactsTabOpenChat(engine: MeetEngine, address: String): () -> Unit = { engine.openChat(address) }
