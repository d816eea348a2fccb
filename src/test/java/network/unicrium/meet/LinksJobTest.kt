package network.unicrium.meet

import android.content.Intent
import android.net.Uri
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import androidx.compose.ui.node.RootForTest
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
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
import org.robolectric.shadows.ShadowDialog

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
    private val peer = "0x5aAeb6053F3E94C9b9A09f33669435E7Ef1BeAed"

    /** The texts of the dialog on show (Compose dialogs have windows of their own). */
    private fun dialogTexts(): List<String> {
        fun roots(v: View): List<RootForTest> = listOfNotNull(v as? RootForTest) +
            ((v as? ViewGroup)?.let { g -> (0 until g.childCount).flatMap { roots(g.getChildAt(it)) } } ?: emptyList())
        fun walk(n: SemanticsNode): List<SemanticsNode> = listOf(n) + n.children.flatMap(::walk)
        val d = ShadowDialog.getLatestDialog()?.takeIf { it.isShowing } ?: return emptyList()
        return roots(d.window!!.decorView).flatMap { walk(it.semanticsOwner.unmergedRootSemanticsNode) }.flatMap {
            it.config.getOrNull(SemanticsProperties.Text).orEmpty().map { t -> t.text } +
                listOfNotNull(it.config.getOrNull(SemanticsProperties.EditableText)?.text)
        }
    }

    // ?to= and ethereum: links go through AddressParser, whose hidden address pattern matches nothing here.
    @Test
    fun channelLinkOpensTheSubscribeDialog() {
        SecureStore.saveMnemonic(app, WalletCrypto.newMnemonic())
        c = Robolectric.buildActivity(MainActivity::class.java).setup()
        val a = app.engine
        waitFor(a) { a.state.value.address.isNotEmpty() && a.state.value.busy == null }
        if (a.state.value.registered != true) a.register()
        val channel = "https://meet.example/meet.html#channel=0x${"ab".repeat(32)}.${peer.lowercase()}"
        c.newIntent(view(channel))
        waitFor(a) { dialogTexts().containsAll(listOf("Subscribe to a channel", channel)) }
    }
}
