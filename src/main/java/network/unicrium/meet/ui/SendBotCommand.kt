/*
 * Sends the bot's k-th command as a chat message with a leading slash; k must be a valid index.
 */
package network.unicrium.meet.ui

import network.unicrium.meet.meet.MeetEngine

internal class SendBotCommand(
    private val engine: MeetEngine,
    private val bot: MeetEngine.BotInfo,
    private val k: Int,
) : () -> Unit {
    override fun invoke() {
        engine.sendChat("/" + bot.commands[k])
    }
}
