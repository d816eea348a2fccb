package network.unicrium.meet

import android.app.Activity
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.os.Looper
import androidx.compose.ui.semantics.SemanticsActions.OnClick
import androidx.compose.ui.semantics.SemanticsProperties.Text
import androidx.compose.ui.semantics.getOrNull
import java.math.BigInteger
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.cancelAndJoin
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import network.unicrium.meet.chain.Eth
import network.unicrium.meet.crypto.WalletCrypto
import network.unicrium.meet.meet.sendUnmTransfer
import network.unicrium.meet.store.SecureStore
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class WalletTabJobTest {
    @Before
    fun standIns() = StandIns.start()

    // Runs what is left on the main looper, so Compose's dispatcher is not left waiting for the next test.
    @After
    fun settle() = shadowOf(Looper.getMainLooper()).idle()

    // Through the wallet tab: address, copy, share, refresh, faucet, send with its result, phrase after confirming.
    @Test
    fun walletTabShowsAndSharesTheAddressRefreshesClaimsSendsAndRevealsThePhraseAfterConfirming() {
        val (engine, screen) = launchApp().let { it.engine to it.screen }
        val app = RuntimeEnvironment.getApplication()
        screen.click("Wallet")
        waitFor(engine) { screen.shows("Send UNM") }
        val me = engine.state.value.address
        assertTrue(screen.shows(me))
        screen.click("Copy")
        // The copied text must be exactly the address shown, read back from the first clip item.
        assertEquals(me, (app.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager).primaryClip!!.getItemAt(0).text)
        screen.click("Share")
        // The address is read from the Intent packed under EXTRA_INTENT of the started activity,
        // not from the started intent's own extras.
        assertTrue(me in shadowOf(app).nextStartedActivity.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!.getStringExtra(Intent.EXTRA_TEXT)!!)
        fun chain() = Eth.formatUnm(engine.eth.balance(me))
        // A faucet claim is made directly through the api and awaited to its receipt. The chain
        // balance then differs from what the screen last loaded, so Refresh has a new value to
        // show.
        engine.eth.waitReceipt(engine.api.claimFaucet(engine.keyPair).txHash)
        screen.click("Refresh")
        waitFor(engine) { screen.shows("${chain()} UNM") }
        val before = Eth.parseUnm(chain())
        screen.click("Faucet")
        // Both must hold: the engine's balance has grown past the chain balance taken before the
        // tap, and the screen shows the current chain balance.
        waitFor(engine) { Eth.parseUnm(engine.state.value.balance) > before && screen.shows("${chain()} UNM") }
        val to = WalletCrypto.address(WalletCrypto.keyPair(WalletCrypto.newMnemonic()))
        screen.type("To address", to); screen.type("Amount", "0.25")
        // Waiting until the typed address shows makes sure the field has recomposed before Send
        // reads it.
        waitFor(engine) { screen.shows(to) }
        screen.tap("Send")
        // Success is judged by the "Sent" toast together with the address leaving the screen, that
        // is, the form being cleared.
        waitFor(engine) { ShadowToast.getTextOfLatestToast() == "Sent" && !screen.shows(to) }
        assertEquals(Eth.parseUnm("0.25"), engine.eth.balance(to))
        // The expected text is the stored phrase as numbered lines, "1. word", joined by newlines.
        // The dialog must hide it until Show is tapped.
        val phrase = engine.mnemonicWords(SecureStore.loadMnemonic(app)!!).mapIndexed { i, w -> "${i + 1}. $w" }.joinToString("\n")
        screen.click("Show recovery phrase")
        waitFor(engine) { ShadowDialog.getLatestDialog()?.isShowing == true }
        assertFalse(screen.shows(phrase))
        dialog().tap("Show")
        waitFor(engine) { screen.shows(phrase) }
    }

    // SendUnmTransfer's checks and the chain's refusal reach the user as text, and the form stays filled.
    @Test
    fun aSendWithABadAmountOrAddressOrTooLittleMoneyReportsWhyAndKeepsTheForm() {
        val (engine, screen) = launchApp().let { it.engine to it.screen }
        screen.click("Wallet")
        waitFor(engine) { screen.shows("Send UNM") }
        val to = WalletCrypto.address(WalletCrypto.keyPair(WalletCrypto.newMnemonic()))
        // Each triple holds an address, an amount, and a substring the toast must contain: a zero
        // amount, an amount of 5 that the chain refuses for lack of funds, and a four-digit
        // address.
        for ((addr, amount, why) in listOf(Triple(to, "0", "Invalid amount"), Triple(to, "5", "insufficient funds"), Triple("0x1234", "0.1", "Invalid address"))) {
            // Clearing the toast record before each case means the wait below sees only this
            // case's toast.
            ShadowToast.reset()
            screen.type("To address", addr); screen.type("Amount", amount)
            waitFor(engine) { screen.shows(addr) && screen.shows(amount) }
            screen.tap("Send")
            // The loop also waits until some node's whole label is "Send" again. The checks
            // therefore run after the send attempt has finished on screen.
            waitFor(engine) { ShadowToast.getTextOfLatestToast() != null && "Send" in screen.texts() }
            assertTrue(why in ShadowToast.getTextOfLatestToast() && screen.shows(addr) && screen.shows(amount))
        }
        // None of the three refused sends moved any funds to the target.
        assertEquals(BigInteger.ZERO, engine.eth.balance(to))
        // A send whose caller is cancelled while it runs is not reported as failed.
        val told = mutableListOf<String?>()
        // UNDISPATCHED runs sendUnmTransfer on this thread up to its first suspension, so
        // cancelAndJoin cancels it mid-run. An empty list shows that the callback was never called
        // at all.
        runBlocking { launch(start = CoroutineStart.UNDISPATCHED) { engine.sendUnmTransfer("0.001", to.lowercase()) { told += it } }.cancelAndJoin() }
        assertEquals(emptyList<String?>(), told)
    }
}

/** The dialog on top, as a Screen. */
private fun dialog() = Screen(object : Activity() { override fun getWindow() = ShadowDialog.getLatestDialog().window })

/** Clicks the node whose own child shows exactly [text] (Screen.click would take the dialog title). */
private fun Screen.tap(text: String) =
    nodes().first { n -> OnClick in n.config && n.children.any { it.config.getOrNull(Text)?.joinToString() == text } }.config[OnClick].action!!()
