/*
 * The foreground service that screen capture needs: Android hands out a media projection only
 * while a mediaProjection foreground service is running. startAndAwait starts it and suspends
 * until it is in the foreground; stop ends it when the share stops.
 */
package network.unicrium.meet.meet

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.Service
import android.content.Context
import android.content.Intent
import android.content.pm.ServiceInfo
import android.os.Build
import android.os.IBinder
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.withTimeout

class ScreenShareService : Service() {

    companion object {
        private const val CHANNEL = "screen"
        private const val ID = 7
        private val running = MutableStateFlow(false)

        /** Start the service and wait (up to 5 s) until it runs in the foreground. */
        suspend fun startAndAwait(ctx: Context) {
            ctx.startForegroundService(Intent(ctx, ScreenShareService::class.java))
            withTimeout(5_000) { running.first { it } }
        }

        fun stop(ctx: Context) {
            ctx.stopService(Intent(ctx, ScreenShareService::class.java))
        }
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        val nm = getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        nm.createNotificationChannel(NotificationChannel(CHANNEL, "Screen sharing", NotificationManager.IMPORTANCE_LOW))
        val n = Notification.Builder(this, CHANNEL)
            .setSmallIcon(android.R.drawable.ic_menu_share)
            .setContentTitle("Sharing your screen")
            .setOngoing(true)
            .build()
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) startForeground(ID, n, ServiceInfo.FOREGROUND_SERVICE_TYPE_MEDIA_PROJECTION)
        else startForeground(ID, n)
        running.value = true
        return START_NOT_STICKY
    }

    override fun onDestroy() {
        running.value = false
        super.onDestroy()
    }

    override fun onBind(intent: Intent?): IBinder? = null
}
