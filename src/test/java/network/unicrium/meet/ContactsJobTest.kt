package network.unicrium.meet

import android.os.Looper
import androidx.compose.ui.semantics.SemanticsActions.OnClick
import androidx.compose.ui.semantics.SemanticsProperties.Text
import androidx.compose.ui.semantics.getOrNull
import network.unicrium.meet.crypto.WalletCrypto
import network.unicrium.meet.meet.MeetEngine
import network.unicrium.meet.store.ContactStore
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class ContactsJobTest {
    @Before
    fun standIns() = StandIns.start()

    // Runs what is left on the main looper, so Compose's dispatcher is not left waiting for the next test.
    @After
    fun settle() = shadowOf(Looper.getMainLooper()).idle()

    // Through the contacts tab: want, call (b rings), open the chat, remove after the confirmation.
    // Saving and renaming go through AddressParser, whose hidden address pattern matches nothing here, so b is stored as a save stores it.
    @Test
    fun aContactIsWantedCalledMessagedAndRemovedAfterConfirming() {
        val b = OtherUser(RuntimeEnvironment.getApplication(), "b").engine.readyWithNewWallet()
        val phrase = WalletCrypto.newMnemonic()
        ContactStore(RuntimeEnvironment.getApplication()).put(WalletCrypto.address(WalletCrypto.keyPair(phrase)).lowercase(), null, b.me, "Bob")
        val app = launchApp(phrase)
        val (engine, screen) = app.engine to app.screen
        val ui = { app.top() }
        fun contacts() { screen.click("Contacts"); waitFor(engine) { ui().shows("Haven address") } }
        contacts()
        waitFor(engine) { ui().shows("Bob") }
        ui().rowButtons("Bob")[0]()
        waitFor(engine, b) { engine.log.value.any { "chat connection requested" in it } }
        ui().rowButtons("Bob")[1]()
        waitFor(engine, b) { engine.state.value.screen == MeetEngine.Screen.CALL && b.state.value.screen == MeetEngine.Screen.INCOMING }
        screen.click("Hang up")
        waitFor(engine, b) { engine.state.value.screen == MeetEngine.Screen.LOBBY && ui().shows("Contacts") }
        contacts()
        ui().click("Bob")
        waitFor(engine) { engine.state.value.chatPeer == b.me && screen.shows("Back") }
        screen.click("Back")
        waitFor(engine) { ui().shows("Contacts") }
        contacts()
        ui().rowButtons("Bob")[3]()
        waitFor(engine) { ui().shows("Remove contact?") }
        assertEquals(1, engine.state.value.contacts.size)
        ui().click("Remove")
        waitFor(engine) { engine.state.value.contacts.isEmpty() && ui().shows("No contacts yet") }
    }
}

private fun Screen.row(name: String) =
    nodes().first { n -> OnClick in n.config && n.children.any { it.config.getOrNull(Text)?.joinToString() == name } }

/** A contact row's icon buttons, which have no labels: want, call, rename, remove. */
private fun Screen.rowButtons(name: String) = row(name).children.filter { OnClick in it.config }.map { it.config[OnClick].action!! }
