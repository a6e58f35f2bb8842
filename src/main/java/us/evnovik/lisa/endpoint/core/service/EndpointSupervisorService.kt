/*
 * Runs as a foreground service: every start command registers a low-importance channel and posts
 * an ongoing notification through startForeground, and the service cannot be bound.
 */
package us.evnovik.lisa.endpoint.core.service

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.Service
import android.content.Intent
import android.os.IBinder
import us.evnovik.lisa.endpoint.app.R

/** Foreground service that keeps the endpoint running, with its ongoing notification. */
class EndpointSupervisorService : Service() {
    override fun onBind(intent: Intent?): IBinder? = null

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // Creating a channel with an existing ID only updates its name, so repeating this on every
        // start is allowed.
        val channel = NotificationChannel(CHANNEL_ID, getString(R.string.app_name), NotificationManager.IMPORTANCE_LOW)
        (getSystemService(NOTIFICATION_SERVICE) as NotificationManager).createNotificationChannel(channel)
        val notification = Notification.Builder(this, CHANNEL_ID)
            .setContentTitle(getString(R.string.app_name))
            .setContentText("Endpoint running")
            .setSmallIcon(android.R.drawable.stat_notify_sync)
            .setOngoing(true)
            .build()
        startForeground(NOTIFICATION_ID, notification)
        // START_STICKY asks the system to recreate the service after it is killed, then call
        // onStartCommand with a null intent, which this method never reads.
        return START_STICKY
    }

    private companion object {
        const val CHANNEL_ID = "endpoint_supervisor"
        const val NOTIFICATION_ID = 1
    }
}
