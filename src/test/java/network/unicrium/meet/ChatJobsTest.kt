package network.unicrium.meet

import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class ChatJobsTest {
    @Before
    fun standIns() = StandIns.start()

    @Test
    fun textSentFromTheOpenChatArrivesAtThePeer() {
        val a = launchApp().engine
        val b = OtherUser(RuntimeEnvironment.getApplication(), "b").engine.readyWithNewWallet()
        a.openChat(b.state.value.address)
        a.sendChat("hello b")
        waitFor(a, b) { b.store.conversation(b.me, a.me).any { it.text == "hello b" } }
    }
}
