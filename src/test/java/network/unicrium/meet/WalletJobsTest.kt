package network.unicrium.meet

import android.os.Looper
import java.time.Duration
import network.unicrium.meet.crypto.WalletCrypto
import network.unicrium.meet.store.SecureStore
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class WalletJobsTest {
    @Before
    fun standIns() = StandIns.start()

    @Test
    fun savedPhraseUnlocksClaimsGasAndRegistersBothKeys() {
        val app = RuntimeEnvironment.getApplication() as MeetApplication
        SecureStore.saveMnemonic(app, WalletCrypto.newMnemonic())
        Robolectric.buildActivity(MainActivity::class.java).setup()
        val engine = app.engine
        waitFor { engine.state.value.address.isNotEmpty() && engine.state.value.busy == null }
        assertEquals("1", engine.state.value.balance)
        engine.register()
        waitFor { engine.state.value.ready }
        assertArrayEquals(engine.enc.publicKey, engine.contract.pubkey(engine.me))
        waitFor { engine.pqReg!!.keyOf(engine.me)?.size == 1184 }
    }

    private fun waitFor(timeoutMs: Long = 60_000, done: () -> Boolean) {
        val end = System.currentTimeMillis() + timeoutMs
        while (!done()) {
            check(System.currentTimeMillis() < end) { "timed out:\n" + (RuntimeEnvironment.getApplication() as MeetApplication).engine.log.value.joinToString("\n") }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
            Thread.sleep(50)
        }
    }
}
