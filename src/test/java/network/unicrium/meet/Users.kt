package network.unicrium.meet

import android.app.Application
import android.content.Context
import android.content.ContextWrapper
import android.content.SharedPreferences
import android.os.Looper
import java.io.File
import java.time.Duration
import network.unicrium.meet.crypto.WalletCrypto
import network.unicrium.meet.meet.MeetEngine
import network.unicrium.meet.notify.CallNotifier
import network.unicrium.meet.store.SecureStore
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/**
 * A second user of this machine in the same process: an Application whose preferences, files and
 * databases live under their own names, so its MeetEngine keeps apart from the launched app's.
 */
class OtherUser(base: Context, private val tag: String) : Application() {
    init {
        attachBaseContext(object : ContextWrapper(base) {
            override fun getApplicationContext(): Context = this@OtherUser
            override fun getSharedPreferences(name: String, mode: Int): SharedPreferences =
                super.getSharedPreferences("$tag-$name", mode)
            override fun getFilesDir(): File = File(super.getFilesDir(), tag).apply { mkdirs() }
            override fun getCacheDir(): File = File(super.getCacheDir(), tag).apply { mkdirs() }
            override fun getExternalFilesDir(type: String?): File? =
                super.getExternalFilesDir(type)?.let { File(it, tag).apply { mkdirs() } }
            override fun getDatabasePath(name: String): File = super.getDatabasePath("$tag-$name")
        })
    }

    val engine: MeetEngine by lazy { MeetEngine(this).apply { notifier = CallNotifier(this@OtherUser) } }
}

/** Runs the main looper, moving its clock with real time, until [done] holds; the engine logs tell why not. */
fun waitFor(vararg engines: MeetEngine, timeoutMs: Long = 60_000, done: () -> Boolean) {
    val end = System.currentTimeMillis() + timeoutMs
    while (!done()) {
        check(System.currentTimeMillis() < end) {
            "timed out:\n" + engines.joinToString("\n--\n") { it.log.value.joinToString("\n") }
        }
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
        Thread.sleep(50)
    }
}

/** The app as launched from MainActivity: its engine and its screen. */
class Launched(val engine: MeetEngine, val screen: Screen)

/** Starts the app as a phone does, from MainActivity, with [phrase] saved as onboarding saves it; its engine is ready. */
fun launchApp(phrase: String = WalletCrypto.newMnemonic()): Launched {
    val app = RuntimeEnvironment.getApplication() as MeetApplication
    SecureStore.saveMnemonic(app, phrase)
    val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
    val engine = app.engine
    waitFor(engine) { engine.state.value.address.isNotEmpty() && engine.state.value.busy == null }
    if (engine.state.value.registered != true) engine.register()
    waitFor(engine) { engine.state.value.ready }
    return Launched(engine, Screen(activity))
}

/** Unlocks [engine] with a new phrase and registers its key, as onboarding and the register button do. */
fun MeetEngine.readyWithNewWallet(): MeetEngine {
    unlock(WalletCrypto.newMnemonic())
    waitFor(this) { state.value.address.isNotEmpty() && state.value.busy == null }
    if (state.value.registered != true) register()
    waitFor(this) { state.value.ready }
    return this
}
