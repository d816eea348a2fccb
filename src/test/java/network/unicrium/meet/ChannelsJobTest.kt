/*
 * Exercises channels, which one owner posts to and readers follow through a link. The owner is the
 * launched app, driven through its Compose screen, and readers are second engines made in-process.
 * The first test creates a channel on the Groups tab, reads its link back from the clipboard, has
 * a reader subscribe and checks that a post arrives. The others check that a malformed link and a
 * reader's edit are refused, that a reader's info page offers Unsubscribe but not Edit, and that
 * the owner can rename the channel. After each test the main looper is idled.
 */
package network.unicrium.meet

import android.content.ClipboardManager
import android.content.Context
import android.os.Looper
import network.unicrium.meet.meet.Channels
import network.unicrium.meet.meet.MeetEngine
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class ChannelsJobTest {
    @Before
    fun standIns() = StandIns.start()

    @After
    fun settle() = shadowOf(Looper.getMainLooper()).idle()

    /**
     * Channel posts live in the store as a room whose id is "c:" plus the channel id. This returns
     * their texts in stored order.
     */
    private fun posts(e: MeetEngine, cid: String) = e.store.roomMessages(e.me, "c:$cid").map { it.text }

    @Test
    fun channelMadeOnTheGroupsTabIsFollowedByItsCopiedLinkAndItsPostsReachTheReader() {
        val app = launchApp()
        val (a, ui) = app.engine to app.top()
        val b = OtherUser(RuntimeEnvironment.getApplication(), "b").engine.readyWithNewWallet()
        ui.click("Groups")
        waitFor(a) { ui.shows("New channel") }
        ui.click("New channel")
        waitFor(a) { ui.shows("Mirror addresses") }
        ui.type("Name", "News")
        waitFor(a) { ui.shows("News") }
        ui.click("Create channel")
        waitFor(a) { ui.shows("Post to the channel") }
        ui.click("Info")
        waitFor(a) { ui.shows("Copy link") }
        ui.click("Copy link")
        val clip = RuntimeEnvironment.getApplication().getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
        val link = clip.primaryClip!!.getItemAt(0).text.toString()
        // Channels.parse returns a pair whose first element is the channel id. The !! fails the
        // test if the copied link does not parse.
        val cid = Channels.parse(link)!!.first
        // Creating a channel already opens its chat, so chatPeer is the channel's room id before
        // anyone subscribes.
        assertEquals("c:$cid", a.state.value.chatPeer)
        b.subscribe(link)
        ui.click("Close")
        // The post is only written once the owner counts exactly one connected reader, so it is
        // sent to a live reader.
        waitFor(a, b) { ui.shows("Post to the channel") && a.channels.connectedReaders(cid) == 1 }
        ui.type("Post to the channel", "hello readers")
        waitFor(a) { ui.shows("hello readers") }
        ui.click("Send")
        // The reader must hold the post and must also have learned the channel's name from the
        // owner.
        waitFor(a, b) { "hello readers" in posts(b, cid) && b.channelViews.value[cid]?.name == "News" }
    }

    @Test
    fun aBadLinkAndANonOwnersEditAreRefused() {
        val a = launchApp().engine
        val b = OtherUser(RuntimeEnvironment.getApplication(), "b").engine.readyWithNewWallet()
        // A link with a channel fragment that parse does not accept. The expected result is an
        // error in roomError with no channel added.
        b.subscribe("https://meet.example/meet.html#channel=0x12.0x34")
        waitFor(b) { b.roomError.value == "This is not a channel link" }
        assertTrue(b.channelViews.value.isEmpty())
        a.createChannel("News", "", emptyList())
        waitFor(a) { a.channelViews.value.isNotEmpty() }
        val ch = a.channelViews.value.values.single()
        b.subscribe(ch.link)
        waitFor(a, b) { b.channelViews.value[ch.cid]?.name == "News" }
        // The subscriber tries to rename a channel it does not own. It gets an error, and the
        // owner's copy keeps "News".
        b.editChannel(ch.cid, "Mine", "", emptyList())
        waitFor(b) { b.roomError.value == "Only the owner can change the channel" }
        assertEquals("News", a.channelViews.value[ch.cid]?.name)
    }

    @Test
    fun theOwnerRenamesFromChannelInfoAndAReaderUnsubscribes() {
        val app = launchApp()
        val a = app.engine
        val b = OtherUser(RuntimeEnvironment.getApplication(), "b").engine.readyWithNewWallet()
        b.createChannel("Other", "", emptyList())
        waitFor(b) { b.channelViews.value.isNotEmpty() }
        val theirs = b.channelViews.value.values.single()
        a.subscribe(theirs.link)
        waitFor(a, b) { a.channelViews.value[theirs.cid]?.name == "Other" && app.top().shows("Info") }
        app.top().click("Info")
        waitFor(a) { app.top().shows("Unsubscribe") }
        // The channel belongs to the other engine, so its info shows Unsubscribe and no Edit.
        assertTrue(!app.top().shows("Edit"))
        app.top().click("Unsubscribe")
        // Unsubscribing must remove the channel and close its chat, leaving chatPeer null.
        waitFor(a) { theirs.cid !in a.channelViews.value && a.state.value.chatPeer == null }
        a.createChannel("News", "", emptyList())
        waitFor(a) { a.channelViews.value.isNotEmpty() && app.top().shows("Info") }
        // keys.single holds because the only other channel was removed above.
        val cid = a.channelViews.value.keys.single()
        app.top().click("Info")
        waitFor(a) { app.top().shows("Edit") }
        app.top().click("Edit")
        waitFor(a) { app.top().shows("Edit channel") }
        app.top().type("Name", "Daily")
        waitFor(a) { app.top().shows("Daily") }
        app.top().click("Save")
        waitFor(a) { a.channelViews.value[cid]?.name == "Daily" }
    }
}
