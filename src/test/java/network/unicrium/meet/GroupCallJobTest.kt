/*
 * Tests group calls. The launched app and two in-process engines form a call that one of the
 * engines starts. Each side then checks that it sees exactly the other two through seesOpen, group
 * chat reaches both others, and leaving keeps the other two connected. A second test checks that
 * invitations that are too large or name nobody else are refused and stay in the lobby.
 */
package network.unicrium.meet

import network.unicrium.meet.meet.MeetEngine
import network.unicrium.meet.meet.MeetEngine.Screen.INCOMING
import network.unicrium.meet.meet.MeetEngine.Screen.LOBBY
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.GraphicsMode

@RunWith(RobolectricTestRunner::class)
class GroupCallJobTest {
    @Before
    fun standIns() = StandIns.start()

    /**
     * True when the peers of the tiles with an empty label are exactly the given engines'
     * addresses. Order does not matter, and an extra or a missing peer makes it false.
     */
    private fun MeetEngine.seesOpen(vararg peers: MeetEngine) =
        state.value.tiles.filter { it.label == "" }.map { it.peer }.toSet() == peers.map { it.me }.toSet()

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE) // text measured as on a phone, so the controls row has its real width
    fun acceptedGroupMeshesChatsAndLeaves() {
        val a = launchApp(); val e = a.engine
        val (b, c) = listOf("b", "c").map { OtherUser(RuntimeEnvironment.getApplication(), it).engine.readyWithNewWallet() }
        b.startGroup(listOf(e.me, c.me))
        // "3 people" counts the inviter and both invitees.
        waitFor(e, b, c) { a.screen.shows("Group call invitation · 3 people") && c.state.value.screen == INCOMING }
        // The app answers through its screen, while the third engine accepts directly through its
        // engine.
        a.screen.click("Answer"); c.acceptInvite()
        waitFor(e, b, c) { e.seesOpen(b, c) && b.seesOpen(e, c) && c.seesOpen(e, b) }
        listOf("Mute", "Camera off", "Flip", "Share screen", "Leave").forEach { assertTrue(it, a.top().reachable(it)) }
        a.screen.type("Message", "hi group")
        waitFor(e) { a.screen.shows("hi group") }
        a.screen.click("Send")
        waitFor(e, b, c) { listOf(b, c).all { x -> x.state.value.groupMessages.any { it.text == "hi group" && it.from == e.me } } }
        a.screen.click("Leave")
        // After the app leaves, the remaining two must still see each other and no one else.
        waitFor(e, b, c) { e.state.value.screen == LOBBY && b.seesOpen(c) && c.seesOpen(b) }
    }

    @Test
    fun groupOfMoreThanFiveOrOfNobodyElseIsRefused() {
        val e = launchApp().engine
        // Six distinct addresses, each "0x" plus the index written as 40 zero-padded hex digits,
        // so 1 becomes 0x000…001. Six is one more than the limit of 5 in the expected message.
        e.startGroup(List(6) { "0x%040x".format(it + 1) })
        waitFor(e) { e.log.value.any { "You can invite at most 5 people" in it } }
        // The only entries are the engine's own address, upper-cased and padded with spaces, and
        // an empty string. The test expects this to count as no one, giving "Enter at least one
        // address".
        e.startGroup(listOf(" ${e.me.uppercase()} ", ""))
        waitFor(e) { e.log.value.any { "Enter at least one address" in it } }
        assertEquals(LOBBY, e.state.value.screen)
        assertTrue(e.state.value.tiles.isEmpty())
    }
}
