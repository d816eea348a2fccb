/*
 * Tests group rooms across the launched app and in-process engines: invitations, joining,
 * messages, owner-only edits, leaving, declining and forgetting. The UI tests click through the
 * Groups and Chats tabs and room info, then wait until each engine's roomViews reach the expected
 * state. One test uses ChatStore directly, checking that a room message keeps both its signature
 * and its delete marker. After each test the main looper is idled.
 */
package network.unicrium.meet

import android.os.Looper
import network.unicrium.meet.crypto.WalletCrypto
import network.unicrium.meet.meet.MeetEngine
import network.unicrium.meet.meet.MeetEngine.Screen.INCOMING
import network.unicrium.meet.store.ChatStore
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
class RoomsJobTest {
    @Before
    fun standIns() = StandIns.start()

    @After
    fun settle() = shadowOf(Looper.getMainLooper()).idle()

    /**
     * Room messages are stored under "g:" plus the group id. This returns their texts in order.
     */
    private fun texts(e: MeetEngine, gid: String) = e.store.roomMessages(e.me, "g:$gid").map { it.text }

    @Test
    fun groupMadeOnTheGroupsTabInvitesTheMemberWhoJoinsAndGetsItsMessages() {
        val app = launchApp()
        val (a, ui) = app.engine to app.top()
        val b = OtherUser(RuntimeEnvironment.getApplication(), "b").engine.readyWithNewWallet()
        ui.click("Groups")
        waitFor(a) { ui.shows("New group") }
        ui.click("New group")
        waitFor(a) { ui.shows("Member addresses") }
        ui.type("Name", "Team")
        ui.type("Member addresses", b.state.value.address)
        waitFor(a) { ui.shows(b.state.value.address) }
        ui.click("Create group")
        // The member sees the room as "invited" before joining, and keys.single holds because only
        // one room exists.
        waitFor(a, b) { b.roomViews.value.values.any { it.state == "invited" } }
        val gid = b.roomViews.value.keys.single()
        // Creating the group opens its chat for the creator straight away.
        assertEquals("g:$gid", a.state.value.chatPeer)
        b.joinRoom(gid)
        waitFor(a, b) { ui.shows("Message") }
        ui.type("Message", "hello room")
        waitFor(a) { ui.shows("hello room") }
        ui.click("Send")
        waitFor(a, b) { "hello room" in texts(b, gid) }
    }

    @Test
    fun aRoomMessagesSignatureAndDeleteMarkerAreBothKeptInEitherOrder() {
        val store = ChatStore(RuntimeEnvironment.getApplication())
        store.setRoomSig("m1", "sig1"); store.setRoomDel("m1", "del1")
        store.setRoomDel("m2", "del2"); store.setRoomSig("m2", "sig2"); store.setRoomSig("m2", "other")
        // Signature and delete marker are each set in both orders. The second signature given for
        // m2 ("other") must not replace the first, so roomSig(m2) stays "sig2" paired with "del2".
        assertEquals(listOf("sig1" to "del1", "sig2" to "del2"), listOf("m1", "m2").map { store.roomSig(it) })
    }

    @Test
    fun onlyTheOwnerEditsAndAMemberWhoLeavesIsDroppedByTheOwner() {
        val a = launchApp().engine
        val b = OtherUser(RuntimeEnvironment.getApplication(), "b").engine.readyWithNewWallet()
        a.createRoom("Team", listOf("0x1234"))
        // A short hex string is refused as an invalid address, and no room is created.
        waitFor(a) { a.roomError.value == "Invalid address: 0x1234" }
        a.createRoom("Team", listOf(b.me))
        waitFor(a, b) { b.roomViews.value.isNotEmpty() }
        val gid = b.roomViews.value.keys.single()
        b.joinRoom(gid)
        waitFor(a, b) { b.roomViews.value[gid]?.state == "joined" }
        b.editRoom(gid, "Mine", listOf(a.me))
        waitFor(b) { b.roomError.value == "Only the owner can change the group" }
        b.leaveRoom(gid)
        // Once the member leaves, the owner must drop it, leaving only itself in members, and the
        // member's copy becomes "removed".
        waitFor(a, b) { a.roomViews.value[gid]?.members == listOf(a.me) && b.roomViews.value[gid]?.state == "removed" }
    }

    @Test
    fun roomInfoEditsAddingAContactStartsAGroupCallWithTheMembersAndForgetsTheRoom() {
        val c = OtherUser(RuntimeEnvironment.getApplication(), "c").engine.readyWithNewWallet()
        val phrase = WalletCrypto.newMnemonic()
        // Carol's contact is stored under the app's own address before launch, so the edit dialog
        // can offer a "+ Carol" choice.
        ContactStore(RuntimeEnvironment.getApplication()).put(WalletCrypto.address(WalletCrypto.keyPair(phrase)).lowercase(), null, c.me, "Carol")
        val app = launchApp(phrase)
        val a = app.engine
        val b = OtherUser(RuntimeEnvironment.getApplication(), "b").engine.readyWithNewWallet()
        a.createRoom("Team", listOf(b.me))
        waitFor(a, b) { b.roomViews.value.isNotEmpty() }
        val gid = b.roomViews.value.keys.single()
        b.joinRoom(gid)
        waitFor(a, b) { b.roomViews.value[gid]?.state == "joined" && app.top().shows("Info") }
        app.top().click("Info")
        waitFor(a) { app.top().shows("Edit") }
        app.top().click("Edit")
        waitFor(a) { app.top().shows("Edit group") }
        app.top().type("Name", "Crew")
        // "+ Carol" adds Carol's address to the member list, and the wait checks that the address
        // appears.
        app.top().click("+ Carol")
        waitFor(a) { app.top().shows(c.me) && app.top().shows("Crew") }
        app.top().click("Save")
        // Saving must both rename the room for the owner and invite the newly added member.
        waitFor(a, b, c) { a.roomViews.value[gid]?.name == "Crew" && c.roomViews.value[gid]?.state == "invited" }
        app.top().click("Info")
        waitFor(a) { app.top().shows("Group call") }
        app.top().click("Group call")
        // Group call from room info must ring the joined member, showing the owner as the caller.
        waitFor(a, b) { b.state.value.screen == INCOMING && b.state.value.incomingFrom == a.me }
        // The app leaves the group call first, then reopens the room's chat for the Forget step.
        a.leaveGroup()
        a.openChat("g:$gid")
        waitFor(a) { app.top().shows("Info") }
        app.top().click("Info")
        waitFor(a) { app.top().shows("Forget") }
        app.top().click("Forget")
        // Forget removes the room from roomViews and closes its chat.
        waitFor(a) { gid !in a.roomViews.value && a.state.value.chatPeer == null }
    }

    @Test
    fun anInvitationOnTheChatsTabIsJoinedAndAnotherDeclined() {
        val app = launchApp()
        val b = app.engine
        // Here the app's engine is the invitee and the in-process engine owns both rooms.
        val a = OtherUser(RuntimeEnvironment.getApplication(), "a").engine.readyWithNewWallet()
        a.createRoom("Team", listOf(b.me))
        a.createRoom("Other", listOf(b.me))
        waitFor(a, b) { app.top().texts().count { "Invitation · tap to answer" in it } == 2 }
        // An invited room's row doesn't name it yet; its invitation does.
        app.top().click("Invitation · tap to answer")
        waitFor(b) { app.top().shows("Group invitation") }
        // Splits the two rooms by which name the open invitation shows. Each side must hold
        // exactly one room, and the named one is the room that gets joined.
        val (joined, declined) = b.roomViews.value.values.partition { app.top().shows(it.name) }.let { (j, d) -> j.single().gid to d.single().gid }
        app.top().click("Join")
        waitFor(a, b) { b.roomViews.value[joined]?.state == "joined" && b.state.value.chatPeer == "g:$joined" && app.top().shows("Back") }
        app.top().click("Back")
        waitFor(b) { app.top().shows("Invitation · tap to answer") }
        app.top().click("Invitation · tap to answer")
        waitFor(b) { app.top().shows("Decline") }
        app.top().click("Decline")
        // Declining must make the owner drop the invitee from that room, while the joined room
        // stays joined.
        waitFor(a, b) { a.roomViews.value[declined]?.members == listOf(a.me) && b.roomViews.value[joined]?.state == "joined" }
    }
}
