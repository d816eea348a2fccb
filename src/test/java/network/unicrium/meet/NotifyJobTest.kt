/*
 * Tests the call notice and the Calls tab settings. launch() saves a phrase, starts the activity
 * and waits until the engine is registered and ready. The first test toggles the listen switch to
 * start and then stop MeetService, sends the activity to the background, and accepts an incoming
 * call from its notification's Answer action. The second test checks that each settings chip opens
 * its system page for this package, and that a battery exemption granted there shows after the app
 * resumes. The activity is closed after each test.
 */
package network.unicrium.meet

import android.app.Activity
import android.app.NotificationManager
import android.content.ComponentName
import android.os.Looper
import android.os.PowerManager
import android.provider.Settings
import android.view.View
import android.view.ViewGroup
import androidx.compose.ui.node.RootForTest
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import java.time.Duration
import network.unicrium.meet.crypto.WalletCrypto
import network.unicrium.meet.meet.MeetEngine
import network.unicrium.meet.notify.MeetService
import network.unicrium.meet.store.SecureStore
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController

@RunWith(RobolectricTestRunner::class)
class NotifyJobTest {
    @Before
    fun standIns() = StandIns.start()

    private val app get() = RuntimeEnvironment.getApplication() as MeetApplication

    private lateinit var c: ActivityController<MainActivity>

    /** Closes the activity and runs its last frames, so no Compose dispatch is left pending for the next test. */
    @After
    fun close() {
        c.close()
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200))
    }

    /**
     * Registers only when not already registered, then waits for ready, so every test starts on a
     * working engine.
     */
    private fun launch() {
        SecureStore.saveMnemonic(app, WalletCrypto.newMnemonic())
        c = Robolectric.buildActivity(MainActivity::class.java).setup()
        val e = app.engine
        waitFor(e) { e.state.value.address.isNotEmpty() && e.state.value.busy == null }
        if (e.state.value.registered != true) e.register()
        waitFor(e) { e.state.value.ready }
    }

    /** Taps the Calls tab's listen Switch, which shows no text of its own. */
    private fun tapSwitch(a: Activity) {
        // Collects every Compose root in the view tree by walking the decor view's children
        // recursively, since a dialog or popup can add roots of its own.
        fun roots(v: View): List<RootForTest> = listOfNotNull(v as? RootForTest) +
            ((v as? ViewGroup)?.let { g -> (0 until g.childCount).flatMap { roots(g.getChildAt(it)) } } ?: emptyList())
        // Walks the unmerged semantics tree, so the switch's own node is found even where a parent
        // merges it.
        fun walk(n: SemanticsNode): List<SemanticsNode> = listOf(n) + n.children.flatMap(::walk)
        // single fails unless exactly one toggleable node exists across all roots.
        roots(a.window.decorView).flatMap { walk(it.semanticsOwner.unmergedRootSemanticsNode) }
            .single { SemanticsProperties.ToggleableState in it.config }.config[SemanticsActions.OnClick].action!!()
    }

    @Test
    fun answerOnTheCallNoticeAcceptsInTheBackgroundAndListenTogglesTheService() {
        launch()
        val a = app.engine
        val screen = Screen(c.get())
        screen.click("Calls")
        shadowOf(Looper.getMainLooper()).idle()
        tapSwitch(c.get())
        // The first tap must start MeetService and the second must stop it. The next*Service
        // getters take the recorded intent off Robolectric's queue.
        assertEquals(ComponentName(app, MeetService::class.java), shadowOf(app).nextStartedService.component)
        shadowOf(Looper.getMainLooper()).idle()
        tapSwitch(c.get())
        assertEquals(ComponentName(app, MeetService::class.java), shadowOf(app).nextStoppedService.component)
        // Pausing and stopping sends the activity to the background before the call comes in.
        c.pause().stop()
        val b = OtherUser(RuntimeEnvironment.getApplication(), "b").apply { SecureStore.saveMnemonic(this, WalletCrypto.newMnemonic()) }
            .engine.readyWithNewWallet()
        b.startCall(a.state.value.address)
        val nm = shadowOf(app.getSystemService(NotificationManager::class.java))
        waitFor(a, b) { nm.allNotifications.any { n -> n.actions?.any { it.title == "Answer" } == true } }
        // Exactly one Answer action across all notifications is expected. Sending its
        // PendingIntent accepts the call.
        nm.allNotifications.flatMap { it.actions?.toList().orEmpty() }.single { it.title == "Answer" }.actionIntent.send()
        // Robolectric only records the activity start from the notice, so the test hands that
        // intent to the activity itself.
        c.newIntent(shadowOf(app).nextStartedActivity)
        waitFor(a, b) { a.state.value.screen == MeetEngine.Screen.CALL }
    }

    // The settings chips open the system pages, and a grant made there shows once the app resumes.
    @Test
    fun batteryAndFullScreenChipsOpenTheirPagesAndTheGrantShowsOnReturn() {
        launch()
        val screen = Screen(c.get())
        screen.click("Calls")
        shadowOf(Looper.getMainLooper()).idle()
        screen.click("Exempt from battery optimisation")
        val battery = shadowOf(app).nextStartedActivity
        // Each chip must open its settings action with the data URI "package:" followed by this
        // app's package name.
        assertEquals(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS to "package:${app.packageName}", battery.action to battery.dataString)
        screen.click("Allow full-screen alerts")
        val full = shadowOf(app).nextStartedActivity
        assertEquals(Settings.ACTION_MANAGE_APP_USE_FULL_SCREEN_INTENT to "package:${app.packageName}", full.action to full.dataString)
        // The grant is simulated on the shadow PowerManager, and pause then resume makes the
        // screen read it again.
        shadowOf(app.getSystemService(PowerManager::class.java)).setIgnoringBatteryOptimizations(app.packageName, true)
        c.pause().resume()
        shadowOf(Looper.getMainLooper()).idle()
        assertTrue("Exempt" in screen.texts() && !screen.shows("Restricted"))
    }
}
