/*
 * Sets up notifications: on Android O and later a channel is created per id, and notifications
 * posted on it open ContainerActivity when tapped. buildNotification applies shared defaults and
 * then the caller's block, so the block can override them. It posts the result and returns it, and
 * startForegroundNotification passes it to startForeground under the same id.
 */
package com.mob.lee.fastair.service

import android.annotation.TargetApi
import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Context
import android.content.Intent
import android.os.Build

import androidx.core.content.ContextCompat

import com.mob.lee.fastair.ContainerActivity
import com.mob.lee.fastair.R

class NotificationHelper {
    companion object {
        @TargetApi(Build.VERSION_CODES.O)
        fun createChannel(context: Context, id: String, name: String, importance: Int = 0) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                // Only values strictly between IMPORTANCE_MIN and IMPORTANCE_MAX are kept. For
                // example, the default 0 and IMPORTANCE_MIN itself fall back to
                // IMPORTANCE_DEFAULT, while IMPORTANCE_HIGH is kept.
                val importance = if (importance > NotificationManager.IMPORTANCE_MIN && importance < NotificationManager.IMPORTANCE_MAX) {
                    importance
                } else {
                    NotificationManager.IMPORTANCE_DEFAULT
                }
                val channel =
                    NotificationChannel(id, name, importance)
                val notificationManager =
                    context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
                notificationManager.createNotificationChannel(channel)
            }
        }

        fun buildNotification(
            context: Context,
            channelId: String,
            id: Int,
            builder: Notification.Builder.() -> Unit
        ): Notification {
            val notifyMan =
                context.getSystemService(Context.NOTIFICATION_SERVICE) as? NotificationManager
            val intent = Intent(context, ContainerActivity::class.java)
            // The notification id doubles as the request code, so each id gets its own
            // PendingIntent; from Android S a mutability flag is required, hence FLAG_IMMUTABLE.
            val pendingIntent = PendingIntent.getActivity(
                context,
                id,
                intent,
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT else PendingIntent.FLAG_UPDATE_CURRENT
            )
            val notification = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                Notification.Builder(context, channelId)
            } else {
                Notification.Builder(context)
            }.apply {
                setSmallIcon(R.drawable.ic_launcher_foreground)
                setColor(ContextCompat.getColor(context, R.color.colorAccent))
                setContentIntent(pendingIntent)
                // Tapping removes the notification; on O and later it also times out after 5000
                // ms.
                setAutoCancel(true)
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    setTimeoutAfter(5000L)
                }
            }.apply(builder).build()
            // Posted here even when startForeground follows with the same id, which then replaces
            // it; a missing NotificationManager skips the post but still returns the notification.
            notifyMan?.notify(id, notification)
            return notification
        }

        fun startForegroundNotification(service: Service, channelId: String, id: Int, builder:Notification.Builder.() -> Unit){
            service.startForeground(id, buildNotification(service, channelId, id, builder))
        }
    }
}
