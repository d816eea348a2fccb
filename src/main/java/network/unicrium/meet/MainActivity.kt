/*
 * Hosts the Compose UI for the engine held by the application object and asks for camera,
 * microphone and, on API 33+, notification permissions on create. A coroutine collects the
 * engine's state flow and, on each emission, sets keep-screen-on and lock-screen display for the
 * current screen and starts the background service once the engine reports ready. onStart and
 * onStop tell both the engine and the notifier whether the app is visible. Launch intents and
 * later intents both pass through handleIntent.
 */
package network.unicrium.meet

import android.Manifest
import android.content.Intent
import android.os.Build
import android.os.Bundle
import android.view.WindowManager
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.result.contract.ActivityResultContracts
import androidx.lifecycle.lifecycleScope
import kotlinx.coroutines.launch
import network.unicrium.meet.meet.AddressParser
import network.unicrium.meet.meet.MeetEngine
import network.unicrium.meet.notify.MeetService
import network.unicrium.meet.ui.MeetApp

/**
 * The whole UI is one composable tree driven by [MeetEngine]; this activity just
 * hosts it and keeps the screen awake during calls.
 */
class MainActivity : ComponentActivity() {

    private val app by lazy { application as MeetApplication }
    private val engine by lazy { app.engine }

    /**
     * Registered as a field initializer because registerForActivityResult must run before the
     * activity is started; the callback is empty, so the grant results are not acted on here.
     */
    private val permissions = registerForActivityResult(
        ActivityResultContracts.RequestMultiplePermissions(),
    ) { }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        permissions.launch(
            arrayOf(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO) +
                if (Build.VERSION.SDK_INT >= 33) arrayOf(Manifest.permission.POST_NOTIFICATIONS)
                else emptyArray(),
        )

        // keep the screen on during a call, and show call screens over the lock screen.
        lifecycleScope.launch {
            // Local to this collector, so it guards only this activity instance; a recreated
            // activity calls startIfEnabled again once the state is ready.
            var serviceStarted = false
            // collect never returns while the scope lives, which is why it sits inside launch;
            // onCreate carries on to handleIntent and setContent straight away.
            engine.state.collect {
                if (it.screen == MeetEngine.Screen.CALL || it.screen == MeetEngine.Screen.GROUP)
                    window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
                else
                    window.clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)

                // INCOMING is shown over the lock screen but does not keep the screen on; CALL and
                // GROUP do both.
                showOverLock(it.screen == MeetEngine.Screen.INCOMING ||
                    it.screen == MeetEngine.Screen.CALL ||
                    it.screen == MeetEngine.Screen.GROUP)

                // start the background service once, as soon as the engine is ready.
                if (it.ready && !serviceStarted) {
                    serviceStarted = true
                    MeetService.startIfEnabled(this@MainActivity)
                }
            }
        }
        handleIntent(intent)
        setContent { MeetApp(engine) }
    }

    override fun onStart() {
        super.onStart()
        // Set in onStart and cleared in onStop, so the flags track visibility rather than creation
        // or destruction.
        engine.inForeground = true
        app.notifier.appInForeground = true
    }
    override fun onStop() {
        super.onStop()
        engine.inForeground = false
        app.notifier.appInForeground = false
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        handleIntent(intent)
    }

    /** Notification actions and VIEW links arrive here. */
    private fun handleIntent(intent: Intent?) {
        when (intent?.action) {
            ACTION_ANSWER -> engine.acceptInvite()
            // Accepted with no engine call.
            ACTION_INCOMING -> {}
            Intent.ACTION_VIEW -> {
                val uri = intent.dataString
                // A link containing "#channel=" is stored whole in pendingChannel; any other link
                // goes through AddressParser, and a null parse result or null data leaves both
                // pending values untouched.
                if (uri != null && uri.contains("#channel="))
                    engine.pendingChannel.value = uri
                else
                    AddressParser.parse(intent.dataString ?: return)?.let { engine.pendingTo.value = it }
            }
        }
    }

    /** Let the activity draw over the keyguard and turn the screen on. */
    private fun showOverLock(on: Boolean) {
        // API 27+ uses the activity methods; older versions toggle the equivalent window flags.
        if (Build.VERSION.SDK_INT >= 27) {
            setShowWhenLocked(on)
            setTurnScreenOn(on)
        } else if (on) {
            @Suppress("DEPRECATION")
            window.addFlags(
                WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED or
                    WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON,
            )
        } else {
            @Suppress("DEPRECATION")
            window.clearFlags(
                WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED or
                    WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON,
            )
        }
    }

    companion object {
        const val ACTION_ANSWER = "network.unicrium.meet.ANSWER_CALL"
        const val ACTION_INCOMING = "network.unicrium.meet.INCOMING_CALL"
    }
}
