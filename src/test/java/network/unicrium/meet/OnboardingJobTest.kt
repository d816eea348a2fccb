/*
 * Tests wallet onboarding on a fresh activity that has no saved phrase. Creating a wallet must
 * save a phrase whose derived address becomes the engine's address. Restoring must refuse an
 * invalid phrase and accept a valid one typed with odd spacing and case, saving it in its plain
 * form.
 */
package network.unicrium.meet

import network.unicrium.meet.crypto.WalletCrypto
import network.unicrium.meet.store.SecureStore
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class OnboardingJobTest {
    @Before
    fun standIns() = StandIns.start()

    @Test
    fun newPhraseIsSavedAndUnlocksTheWallet() {
        val app = RuntimeEnvironment.getApplication() as MeetApplication
        val screen = Screen(Robolectric.buildActivity(MainActivity::class.java).setup().get())
        screen.click("Create a new wallet")
        waitFor(app.engine) { screen.shows("I wrote it down") }
        screen.click("I wrote it down")
        waitFor(app.engine) { app.engine.state.value.address.isNotEmpty() }
        val saved = SecureStore.loadMnemonic(app)!!
        // The address must be the one derived from the saved phrase's key pair, so the saved
        // phrase and the unlocked wallet match.
        assertEquals(WalletCrypto.address(WalletCrypto.keyPair(saved)), app.engine.state.value.address)
        assertTrue(screen.texts().none { "Create a new wallet" in it })
    }

    @Test
    fun aValidPhraseIsRestoredAndABadOneIsRefused() {
        val app = RuntimeEnvironment.getApplication() as MeetApplication
        val screen = Screen(Robolectric.buildActivity(MainActivity::class.java).setup().get())
        screen.type("Recovery phrase", "not a phrase")
        waitFor(app.engine) { screen.shows("Not a valid recovery phrase") }
        // While the phrase is invalid, clicking Restore is expected to fail, so runCatching must
        // record a failure.
        assertTrue(runCatching { screen.click("Restore") }.isFailure)
        val phrase = WalletCrypto.newMnemonic()
        // The valid phrase is typed upper-cased, with doubled inner spaces and extra spaces at
        // both ends. The checks below expect it to be saved exactly as generated.
        screen.type("Recovery phrase", "  " + phrase.uppercase().replace(" ", "  ") + " ")
        waitFor(app.engine) { !screen.shows("Not a valid recovery phrase") }
        screen.click("Restore")
        waitFor(app.engine) { app.engine.state.value.address.isNotEmpty() }
        assertEquals(phrase, SecureStore.loadMnemonic(app))
        assertEquals(WalletCrypto.address(WalletCrypto.keyPair(phrase)), app.engine.state.value.address)
    }
}
