/*
 * Shows system notifications through NotificationManagerCompat. Building the helper registers four
 * channels in init. show then checks the runtime permission and maps the category to one of those
 * channel ids. It builds a notification that opens the app's launch activity when tapped and posts
 * it under the given id.
 */
package com.example.waijep.data

import android.Manifest
import android.app.PendingIntent
import android.content.Context
import android.content.pm.PackageManager
import android.os.Build
import androidx.core.app.NotificationChannelCompat
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import androidx.core.content.ContextCompat

/**
 * Notificaciones del sistema, en un canal por categoría: messages, events, security y social.
 */
class NotificationHelper(private val context: Context) {
    private val manager = NotificationManagerCompat.from(context)
    /**
     * These ids are the only categories show accepts as they are; any other value, including null,
     * falls back to social, so a new category needs its channel added here.
     */
    private val channels = listOf(
        channel("messages", "Mensajes", NotificationManagerCompat.IMPORTANCE_HIGH),
        channel("events", "Eventos", NotificationManagerCompat.IMPORTANCE_DEFAULT),
        channel("security", "Seguridad", NotificationManagerCompat.IMPORTANCE_HIGH),
        channel("social", "Social", NotificationManagerCompat.IMPORTANCE_DEFAULT),
    )

    /**
     * On API 26 and later a notification posted to a channel that does not exist is not shown, so
     * the channels are created here before any show call can run.
     */
    init {
        manager.createNotificationChannelsCompat(channels)
    }

    private fun channel(id: String, name: String, importance: Int) =
        NotificationChannelCompat.Builder(id, importance).setName(name).build()

    /** Muestra la notificación [id]; una categoría desconocida va al canal social. Tocarla abre la app. */
    fun show(id: Int?, title: String?, text: String?, category: String?) {
        // From API 33 posting needs POST_NOTIFICATIONS; without it nothing is shown.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU &&
            ContextCompat.checkSelfPermission(context, Manifest.permission.POST_NOTIFICATIONS) !=
            PackageManager.PERMISSION_GRANTED
        ) return
        val channelId = category?.takeIf { c -> channels.any { it.id == c } } ?: "social"
        // The launch intent can be null, in which case the notification has no tap action.
        val open = context.packageManager.getLaunchIntentForPackage(context.packageName)?.let {
            // Every call uses request code 0 with FLAG_UPDATE_CURRENT, so all notifications share
            // one PendingIntent and the latest call replaces its extras.
            PendingIntent.getActivity(context, 0, it, PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT)
        }
        val notification = NotificationCompat.Builder(context, channelId)
            .setSmallIcon(if (channelId == "messages") android.R.drawable.stat_notify_chat else android.R.drawable.ic_dialog_info)
            .setContentTitle(title)
            .setContentText(text)
            .setStyle(NotificationCompat.BigTextStyle().bigText(text))
            .setContentIntent(open)
            .setAutoCancel(true)
            .build()
        // A null id posts under 0, so notifications without an id replace one another instead of
        // stacking.
        manager.notify(id ?: 0, notification)
    }
}
