package network.unicrium.meet

import android.os.Looper
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import kotlinx.coroutines.launch
import network.unicrium.meet.meet.Emotes
import network.unicrium.meet.meet.MeetEngine
import org.json.JSONArray
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class ChatJobsTest {
    @Before
    fun standIns() = StandIns.start()

    @After
    fun settle() = shadowOf(Looper.getMainLooper()).idle()

    /** Taps the button whose icon is labelled exactly [desc] ("Send" would also match "Send file"). */
    private fun Screen.tap(desc: String) = nodes().first { it.config.getOrNull(SemanticsProperties.ContentDescription) == listOf(desc) }
        .parent!!.config[SemanticsActions.OnClick].action!!()

    private fun MeetEngine.got(from: MeetEngine) = store.conversation(me, from.me).map { it.text }

    /** Text and an emoji typed in the chat screen, and a sticker, arrive; the sender sees delivered, then read. */
    @Test
    fun textEmojiAndStickerSentFromTheChatArriveAndTurnRead() {
        val app = launchApp()
        val (a, ui) = app.engine to app.screen
        val b = OtherUser(RuntimeEnvironment.getApplication(), "b").engine.readyWithNewWallet()
        a.openChat(b.me)
        waitFor(a) { ui.shows("Message") }
        ui.type("Message", "hello b")
        ui.tap("Send")
        waitFor(a, b) { b.got(a) == listOf("hello b") && ui.shows("· delivered") }
        b.openChat(a.me)
        waitFor(a, b) { a.store.conversation(a.me, b.me).single().status == "read" && ui.shows("· read") }
        ui.type("Message", "\uD83D\uDE00")
        ui.tap("Send")
        ui.tap("Emoji and stickers")
        val sticker = "${Emotes.STICKERS["hello"]} sticker"
        waitFor(a) { app.top().shows("Stickers") || app.top().shows("Smileys") }
        // The stickers follow the whole emoji palette: scroll the panel to the first one.
        val panel = app.top().nodes().first { n ->
            n.config.getOrNull(SemanticsProperties.IndexForKey)?.invoke("sticker:hello")?.let { it >= 0 } == true }
        panel.config[SemanticsActions.ScrollToIndex].action!!(panel.config[SemanticsProperties.IndexForKey]("sticker:hello"))
        waitFor(a) { app.top().shows(sticker) }
        app.top().click(sticker)
        waitFor(a, b) { b.got(a).size == 3 }
        assertEquals(listOf("hello b", "\uD83D\uDE00", Emotes.text("hello")), b.got(a))
        assertEquals("hello", Emotes.id(b.got(a)[2]))
    }

    /** Long-presses the first message not yet deleted, as a user does to delete it. */
    private fun Screen.hold() = nodes().filter { SemanticsActions.OnLongClick in it.config }.first { n ->
        fun all(x: SemanticsNode): List<SemanticsNode> = listOf(x) + x.children.flatMap(::all)
        all(n).none { it.config.getOrNull(SemanticsProperties.Text)?.any { t -> "was deleted" in t.text } == true }
    }.config[SemanticsActions.OnLongClick].action!!()

    /** Delete for everyone, from a message's long press, wipes the peer's copy too; delete for me wipes only one's own. */
    @Test
    fun deleteForAllReachesThePeerAndDeleteForMeStaysLocal() {
        val app = launchApp()
        val (a, ui) = app.engine to app.top()
        val b = OtherUser(RuntimeEnvironment.getApplication(), "b").engine.readyWithNewWallet()
        a.openChat(b.me)
        a.sendChat("one"); a.sendChat("two")
        waitFor(a, b) { b.got(a) == listOf("one", "two") }
        ui.hold()
        waitFor(a) { ui.shows("Delete for everyone") }
        ui.click("Delete for everyone")
        fun mine() = a.store.conversation(a.me, b.me)
        waitFor(a, b) { mine().count { it.status == "deleted" } == 1 && ui.shows("This message was deleted") }
        val gone = mine().single { it.status == "deleted" }
        val kept = mine().single { it.status != "deleted" }
        waitFor(a, b) { b.store.get(gone.id)!!.status == "deleted" }
        ui.hold()
        waitFor(a) { ui.shows("Delete for me") }
        ui.click("Delete for me")
        waitFor(a, b) { mine().none { it.id == kept.id } }
        assertEquals(kept.text, b.store.get(kept.id)!!.text)
    }

    /** A peer that sends bot-info is shown as that bot, and a tap on one of its commands sends it as "/command". */
    @Test
    fun aBotsCommandChipSendsTheCommand() {
        val (a, ui) = launchApp().let { it.engine to it.screen }
        val bot = OtherUser(RuntimeEnvironment.getApplication(), "bot").engine.readyWithNewWallet()
        a.openChat(bot.me)
        waitFor(a, bot) { bot.chatConns[a.me]?.open == true }
        val info = JSONObject().put("t", "bot-info").put("name", "Echo").put("commands", JSONArray(listOf("help")))
        bot.scope.launch { bot.sendFrame(bot.chatConns.getValue(a.me), info) }
        waitFor(a, bot) { ui.shows("🤖 Echo") && ui.shows("/help") }
        ui.click("/help")
        waitFor(a, bot) { bot.got(a) == listOf("/help") }
    }
}
