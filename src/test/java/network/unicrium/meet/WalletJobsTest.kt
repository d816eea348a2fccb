/*
 * Checks that a mnemonic saved before launch is enough for MainActivity's engine to unlock and
 * show a balance of 1. After the user taps Register on the prompt, both keys must be stored on
 * chain. The test moves only through the screen and the engine's state flow, and waits on the main
 * looper between steps.
 */
package network.unicrium.meet

import network.unicrium.meet.crypto.Pq
import network.unicrium.meet.crypto.WalletCrypto
import network.unicrium.meet.store.SecureStore
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class WalletJobsTest {
    @Before
    fun standIns() = StandIns.start()

    @Test
    fun savedPhraseUnlocksClaimsGasAndRegistersBothKeys() {
        val app = RuntimeEnvironment.getApplication() as MeetApplication
        SecureStore.saveMnemonic(app, WalletCrypto.newMnemonic())
        val screen = Screen(Robolectric.buildActivity(MainActivity::class.java).setup().get())
        val engine = app.engine
        waitFor(engine) { engine.state.value.address.isNotEmpty() && engine.state.value.busy == null }
        // The balance is read only after the unlock has finished (address set, nothing busy), so
        // "1" is what the wallet holds right after unlocking.
        assertEquals("1", engine.state.value.balance)
        waitFor(engine) { screen.shows("Your key is not registered yet") }
        screen.click("Register")
        waitFor(engine) { engine.state.value.ready && !screen.shows("Your key is not registered yet") }
        assertArrayEquals(engine.enc.publicKey, engine.contract.pubkey(engine.me))
        // The Pq registry is polled rather than read once, so the test passes whether that key
        // lands together with the ready state or after it.
        waitFor(engine) { engine.pqReg!!.keyOf(engine.me)?.size == Pq.PUBLIC_KEY_SIZE }
    }
}
