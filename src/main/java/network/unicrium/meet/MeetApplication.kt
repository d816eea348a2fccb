/*
 * Holds one lazily created CallNotifier and MeetEngine per process, giving the engine that
 * notifier on first access.
 */
package network.unicrium.meet

import android.app.Application
import network.unicrium.meet.meet.MeetEngine
import network.unicrium.meet.notify.CallNotifier

class MeetApplication : Application() {
    val notifier: CallNotifier by lazy { CallNotifier(this) }
    val engine: MeetEngine by lazy {
        MeetEngine(this).apply { this.notifier = this@MeetApplication.notifier }
    }
}
