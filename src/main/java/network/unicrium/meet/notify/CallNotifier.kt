/*
 * Posts the app's system notifications: an ongoing incoming-call notice with a full-screen intent
 * and an Answer action while a ring is active, a missed-call notice carrying the running count,
 * and message notices while the app is not visible. The default ringtone loops for as long as the
 * incoming-call notice is up. The three notification channels are created once on construction;
 * every tap or action opens MainActivity.
 */
package network.unicrium.meet.notify

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.graphics.drawable.Icon
import android.media.AudioAttributes
import android.media.Ringtone
import android.media.RingtoneManager
import android.os.Build
import network.unicrium.meet.MainActivity
import network.unicrium.meet.meet.RingMachine

/** Incoming-call, missed-call and message notifications, plus the ringtone. */
class CallNotifier(context: Context) {

    private val ctx: Context = context.applicationContext
    private val nm = ctx.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
    private var ringtone: Ringtone? = null

    /** Set by MainActivity while it is visible; message notices are skipped then. */
    @Volatile
    var appInForeground: Boolean = false

    init {
        // The calls channel has no sound of its own: the ringtone is played directly so it can
        // loop and be stopped with the ring.
        val calls = NotificationChannel(CH_CALLS, "Calls", NotificationManager.IMPORTANCE_HIGH).apply {
            description = "Incoming calls"
            setSound(null, null)
            lockscreenVisibility = Notification.VISIBILITY_PUBLIC
        }
        val messages = NotificationChannel(CH_MESSAGES, "Messages", NotificationManager.IMPORTANCE_DEFAULT)
            .apply { description = "New messages and files" }
        val missed = NotificationChannel(CH_MISSED, "Missed calls", NotificationManager.IMPORTANCE_DEFAULT)
            .apply { description = "Calls and invitations that were not answered" }
        nm.createNotificationChannels(listOf(calls, messages, missed))
    }

    /** Show the incoming-call notification for [ring] from [name] and start the ringtone. */
    fun ringStart(ring: RingMachine.Ring, name: String) {
        val group = ring.kind == RingMachine.Kind.GROUP
        val answer = Notification.Action.Builder(
            Icon.createWithResource(ctx, android.R.drawable.sym_action_call),
            "Answer",
            activityIntent(MainActivity.ACTION_ANSWER, REQ_ANSWER),
        ).build()
        val full = activityIntent(MainActivity.ACTION_INCOMING, REQ_INCOMING)
        val n = Notification.Builder(ctx, CH_CALLS)
            .setSmallIcon(android.R.drawable.sym_call_incoming)
            .setContentTitle(if (group) "Group invitation" else "Incoming call")
            .setContentText(name)
            .setCategory(Notification.CATEGORY_CALL)
            .setVisibility(Notification.VISIBILITY_PUBLIC)
            .setOngoing(true)
            .setContentIntent(full)
            .setFullScreenIntent(full, true)
            .addAction(answer)
            .build()
        nm.notify(ID_RING, n)
        startRingtone()
    }

    /** Remove the incoming-call notification and stop the ringtone. */
    fun ringStop() {
        nm.cancel(ID_RING)
        stopRingtone()
    }

    /** Show the missed-call notice for [name]; [count] is the total missed so far. */
    fun missed(name: String, kind: RingMachine.Kind, count: Int) {
        val title = if (kind == RingMachine.Kind.GROUP) "Missed group invitation" else "Missed call"
        val b = Notification.Builder(ctx, CH_MISSED)
            .setSmallIcon(android.R.drawable.sym_call_missed)
            .setContentTitle(title)
            .setContentText(name)
            .setCategory(Notification.CATEGORY_MISSED_CALL)
            .setNumber(count)
            .setAutoCancel(true)
            .setContentIntent(activityIntent(null, REQ_MISSED))
        if (count > 1) b.setSubText("$count missed")
        nm.notify(ID_MISSED, b.build())
    }

    /** Remove the missed-call notice. */
    fun clearMissed() {
        nm.cancel(ID_MISSED)
    }

    /**
     * Notify of a new message (or file when [isFile]) in conversation [peer] from [name];
     * does nothing while the app is in the foreground.
     */
    fun message(peer: String, name: String, isFile: Boolean) {
        if (appInForeground) return
        val n = Notification.Builder(ctx, CH_MESSAGES)
            .setSmallIcon(android.R.drawable.sym_action_chat)
            .setContentTitle(if (isFile) "New file" else "New message")
            .setContentText(name)
            .setCategory(Notification.CATEGORY_MESSAGE)
            .setAutoCancel(true)
            .setContentIntent(activityIntent(null, REQ_MESSAGE))
            .build()
        // One notice per conversation: a later message replaces the earlier one.
        nm.notify(peer, ID_MESSAGE, n)
    }

    /** A PendingIntent that opens MainActivity, with [action] when given. */
    private fun activityIntent(action: String?, requestCode: Int): PendingIntent {
        val i = Intent(ctx, MainActivity::class.java).apply {
            this.action = action
            flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_SINGLE_TOP
        }
        return PendingIntent.getActivity(
            ctx, requestCode, i,
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT,
        )
    }

    @Synchronized
    private fun startRingtone() {
        if (ringtone?.isPlaying == true) return
        val uri = RingtoneManager.getActualDefaultRingtoneUri(ctx, RingtoneManager.TYPE_RINGTONE)
            ?: RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE)
        val r = RingtoneManager.getRingtone(ctx, uri) ?: return
        r.audioAttributes = AudioAttributes.Builder()
            .setUsage(AudioAttributes.USAGE_NOTIFICATION_RINGTONE)
            .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
            .build()
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) r.isLooping = true
        // A ringtone that cannot be played is not worth failing the ring over.
        runCatching { r.play() }
        ringtone = r
    }

    @Synchronized
    private fun stopRingtone() {
        ringtone?.let { runCatching { it.stop() } }
        ringtone = null
    }

    private companion object {
        const val CH_CALLS = "calls"
        const val CH_MESSAGES = "messages"
        const val CH_MISSED = "missed"

        const val ID_RING = 1
        const val ID_MISSED = 2
        const val ID_MESSAGE = 3

        const val REQ_INCOMING = 1
        const val REQ_ANSWER = 2
        const val REQ_MISSED = 3
        const val REQ_MESSAGE = 4
    }
}
