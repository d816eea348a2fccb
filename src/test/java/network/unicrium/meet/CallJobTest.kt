/*
 * Drives one-to-one calls end to end under Robolectric. The app's engine, reached through the
 * launched screen, is called by a second engine that the test makes in-process. Each step clicks a
 * labelled control, then waits until both engines' state reaches the expected screen or status.
 * The first test takes an answered call through the in-call controls, a refused second call, a
 * screen share and a hang-up. The second covers a declined call, and a call hung up while still
 * ringing, which counts as missed.
 */
package network.unicrium.meet

import android.app.Activity
import android.content.Intent
import network.unicrium.meet.meet.MeetEngine.Screen.CALL
import network.unicrium.meet.meet.MeetEngine.Screen.INCOMING
import network.unicrium.meet.meet.MeetEngine.Screen.LOBBY
import network.unicrium.meet.crypto.WalletCrypto
import network.unicrium.meet.meet.ScreenShareService
import network.unicrium.meet.store.SecureStore
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.GraphicsMode
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class CallJobTest {
    @Before
    fun standIns() = StandIns.start()

    /**
     * Reads a private field by reflection, so the camera's device can be compared before and after
     * Flip. getDeclaredField looks only at the object's own class and throws NoSuchFieldException
     * if the name is not there.
     */
    private fun field(o: Any, name: String): Any? = o.javaClass.getDeclaredField(name).apply { isAccessible = true }.get(o)

    // startCall wants a saved phrase, which readyWithNewWallet does not save.
    private fun caller(tag: String) = OtherUser(RuntimeEnvironment.getApplication(), tag)
        .apply { SecureStore.saveMnemonic(this, WalletCrypto.newMnemonic()) }.engine.readyWithNewWallet()

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE) // text measured as on a phone, so the controls row has its real width
    fun answeredCallMutesFlipsSharesTheScreenAndHangsUp() {
        val a = launchApp(); val e = a.engine
        val b = caller("b")
        b.startCall(e.me)
        waitFor(e, b) { a.screen.shows("Answer") }
        a.screen.click("Answer")
        // Waiting for remoteVideo as well as "Connected" means the control clicks below act on a
        // call whose media has arrived, not only its signalling.
        waitFor(e, b) { e.state.value.screen == CALL && b.state.value.callStatus == "Connected" && b.state.value.remoteVideo != null }
        // reachable rather than shows: each control must be reachable in the controls row, whose
        // real width comes from the NATIVE graphics mode above.
        listOf("Mute", "Camera off", "Flip", "Share screen", "Hang up").forEach { assertTrue(it, a.top().reachable(it)) }
        // With a call already connected, both a second startCall and a group invite from the
        // caller are expected to be refused. Each refusal logs "You are already in a call", hence
        // a count of exactly 2, and the next line checks that the call survived.
        b.startCall(e.me); b.startGroup(listOf(e.me))
        waitFor(e, b) { b.log.value.count { "You are already in a call" in it } == 2 }
        assertEquals(CALL to "Connected", b.state.value.screen to b.state.value.callStatus)
        a.screen.click("Mute"); a.screen.click("Camera off")
        waitFor(e) { a.screen.shows("Unmute") && a.screen.shows("Camera on") }
        // Both local tracks must be disabled. The !! fails the test if either track is missing
        // during a connected call.
        assertFalse(e.rtc.localAudio!!.enabled() || e.rtc.localVideo!!.enabled())
        a.screen.click("Camera on")
        waitFor(e) { a.screen.shows("Camera off") }
        val cam = field(e.rtc, "camera")!!; val before = field(cam, "device")
        a.screen.click("Flip")
        assertNotEquals(before, field(cam, "device"))
        val act = shadowOf(a.screen.activity); val app = shadowOf(RuntimeEnvironment.getApplication())
        a.screen.click("Share screen")
        // Share screen starts an activity for a result. The test answers it with RESULT_OK and an
        // empty Intent, as a user granting capture would.
        act.receiveResult(act.nextStartedActivityForResult.intent, Activity.RESULT_OK, Intent())
        waitFor(e) { app.peekNextStartedService() != null }
        // Robolectric records a started service but does not run it. The test builds
        // ScreenShareService from the recorded intent and drives create and startCommand (flags 0,
        // startId 1) itself.
        Robolectric.buildService(ScreenShareService::class.java, app.nextStartedService).create().startCommand(0, 1)
        waitFor(e, b) { e.state.value.sharing && b.state.value.sharer == e.me }
        a.screen.click("Hang up")
        // An empty callPeer on the caller shows that the hang-up reached the other side, not only
        // the local screen.
        waitFor(e, b) { e.state.value.screen == LOBBY && b.state.value.screen == LOBBY && b.state.value.callPeer == "" }
    }

    @Test
    fun declinedCallEndsForTheCallerAndOneHungUpWhileRingingIsMissed() {
        val a = launchApp(); val e = a.engine
        val b = caller("b")
        b.startCall(e.me)
        waitFor(e, b) { a.screen.shows("Decline") }
        a.screen.click("Decline")
        waitFor(e, b) { b.state.value.screen == LOBBY && e.state.value.screen == LOBBY }
        // A declined call leaves the missed count at 0. Only the ringing call that the caller
        // abandons below counts.
        assertEquals(0, e.state.value.missedCalls)
        b.startCall(e.me)
        waitFor(e, b) { e.state.value.screen == INCOMING }
        // The caller hangs up while the app is still on INCOMING. That must add one missed call
        // and record the caller in missedLast.
        b.hangup()
        waitFor(e, b) { e.state.value.missedCalls == 1 && e.state.value.screen == LOBBY }
        assertEquals(b.me, e.state.value.missedLast)
        waitFor(e) { a.screen.shows("Missed calls: 1") }
        a.screen.click("Clear")
        waitFor(e) { !a.screen.shows("Missed calls") }
    }
}
