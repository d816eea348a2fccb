/*
 * Checks that a channel link opened from outside the app leads to a subscription. A launched
 * activity with a saved, registered wallet receives the link as an ACTION_VIEW intent. It must
 * show the subscribe dialog with that link, and Subscribe must add the channel and open its chat.
 * The activity is closed after the test, and its remaining frames are run.
 */
package network.unicrium.meet

import android.content.Intent
import android.net.Uri
import android.os.Looper
import java.time.Duration
import network.unicrium.meet.crypto.WalletCrypto
import network.unicrium.meet.store.SecureStore
import org.junit.After
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController

@RunWith(RobolectricTestRunner::class)
class LinksJobTest {
    @Before
    fun standIns() = StandIns.start()

    private lateinit var c: ActivityController<MainActivity>

    /** Closes the activity and runs its last frames, so no Compose dispatch is left pending for the next test. */
    @After
    fun close() {
        c.close()
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200))
    }

    private val app get() = RuntimeEnvironment.getApplication() as MeetApplication
    private fun view(link: String) = Intent(Intent.ACTION_VIEW, Uri.parse(link))

    // ?to= and ethereum: links go through AddressParser, whose hidden address pattern matches nothing here.
    @Test
    fun channelLinkOpensTheSubscribeDialogWhichSubscribes() {
        // The phrase is saved before the activity is built, so the activity starts with an
        // existing wallet.
        SecureStore.saveMnemonic(app, WalletCrypto.newMnemonic())
        c = Robolectric.buildActivity(MainActivity::class.java).setup()
        val a = app.engine
        waitFor(a) { a.state.value.address.isNotEmpty() && a.state.value.busy == null }
        // Registers only when registration is not already true, whether it is false or still null.
        if (a.state.value.registered != true) a.register()
        val b = OtherUser(app, "b").engine.readyWithNewWallet()
        b.createChannel("News", "", emptyList())
        waitFor(b) { b.channelViews.value.isNotEmpty() }
        val channel = b.channelViews.value.values.single()
        // Delivers the link to the running activity as an ACTION_VIEW intent, as a tapped link
        // would.
        c.newIntent(view(channel.link))
        val ui = Launched(a, Screen(c.get())).top()
        waitFor(a) { ui.shows("Subscribe to a channel") && ui.shows(channel.link) }
        ui.click("Subscribe")
        waitFor(a, b) { a.channelViews.value[channel.cid]?.name == "News" && a.state.value.chatPeer == "c:${channel.cid}" }
    }
}
