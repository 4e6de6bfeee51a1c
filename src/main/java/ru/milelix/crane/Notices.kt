/*
 * Builds and posts the app's notifications on two channels, a silent minimal one and a
 * high-importance one for messages and prompts. ensure creates the channels and runs before
 * posting in promptInstall and show, while message and quiet only build a Notification for the
 * caller to post. Message alerts open a chat screen through a PendingIntent whose request code
 * depends on the conversation, and the large icon bitmap is cached in the object for the life of
 * the process.
 */
package ru.milelix.crane

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import androidx.core.app.NotificationCompat

object Notices {
    const val CHANNEL_QUIET = "crane-quiet"
    const val CHANNEL_MAIL = "crane-mail"

    const val ONGOING = 9_10_001

    /**
     * Shared across all calls; holds the icon once it has been decoded and scaled.
     */
    private var artCache: Bitmap? = null

    /**
     * Runs before each post; creating a channel whose id already exists keeps the user's settings
     * for it.
     */
    fun ensure(context: Context) {
        val nm = context.getSystemService(NotificationManager::class.java)
        // Удаляем прежние каналы и создаём два новых.
        nm.deleteNotificationChannel("crane-link")
        nm.deleteNotificationChannel("crane-link-quiet")

        // Minimum importance with sound, vibration and badge turned off.
        val quiet = NotificationChannel(
            CHANNEL_QUIET, "Служба", NotificationManager.IMPORTANCE_MIN,
        ).apply {
            setShowBadge(false)
            setSound(null, null)
            enableVibration(false)
        }
        val mail = NotificationChannel(
            CHANNEL_MAIL, "Сообщения", NotificationManager.IMPORTANCE_HIGH,
        ).apply {
            description = "Новое сообщение без текста переписки"
        }
        nm.createNotificationChannel(quiet)
        nm.createNotificationChannel(mail)
    }

    /**
     * Silent and not ongoing; relies on the quiet channel having been created by ensure.
     */
    fun quiet(context: Context): Notification {
        return NotificationCompat.Builder(context, CHANNEL_QUIET)
            .setSmallIcon(R.drawable.ic_stat)
            .setContentTitle("ACME")
            // Невидимый символ вместо пустого текста.
            .setContentText("\u200b")
            .setPriority(NotificationCompat.PRIORITY_MIN)
            .setSilent(true)
            .setOngoing(false)
            .build()
    }

    fun message(context: Context, row: Incoming): Notification {
        // A blank author falls back to a default label, and a blank title below to a generic one.
        val author = row.author.trim().ifEmpty { "Сотрудник" }
        // The text names only the author, never the message body. The request code is 1000 plus
        // the conversation id, so conversation 42 uses 1042 and each conversation keeps its own
        // PendingIntent.
        return NotificationCompat.Builder(context, CHANNEL_MAIL)
            .setSmallIcon(R.drawable.ic_stat)
            .setLargeIcon(art(context))
            .setContentTitle(row.title.ifBlank { "Чат" })
            .setContentText("$author: новое сообщение")
            .setPriority(NotificationCompat.PRIORITY_HIGH)
            .setCategory(NotificationCompat.CATEGORY_MESSAGE)
            .setOnlyAlertOnce(true)
            .setAutoCancel(true)
            .setContentIntent(open(context, "${Crm.ORIGIN}/chat/${row.conversationId}", 1000 + row.conversationId))
            .build()
    }

    fun promptInstall(context: Context) {
        // The channel must exist before notify is called.
        ensure(context)
        val intent = Intent(context, MainActivity::class.java)
            .setAction(MainActivity.INSTALL)
            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP)
        // Request code 3 and notification id 3 are fixed, so a repeated prompt replaces the
        // previous one.
        val open = PendingIntent.getActivity(
            context,
            3,
            intent,
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT,
        )
        val note = NotificationCompat.Builder(context, CHANNEL_MAIL)
            .setSmallIcon(R.drawable.ic_stat)
            .setContentTitle("Обновление")
            .setContentText("Нажмите, чтобы поставить новую версию")
            .setPriority(NotificationCompat.PRIORITY_HIGH)
            .setAutoCancel(true)
            .setContentIntent(open)
            .build()
        context.getSystemService(NotificationManager::class.java).notify(3, note)
    }

    fun show(context: Context, title: String, text: String, id: Int) {
        ensure(context)
        val nm = context.getSystemService(NotificationManager::class.java)
        val note = NotificationCompat.Builder(context, CHANNEL_MAIL)
            .setSmallIcon(R.drawable.ic_stat)
            .setContentTitle(title)
            .setContentText(text)
            .setAutoCancel(true)
            .build()
        // Reusing an id replaces the earlier notification with that id.
        nm.notify(id, note)
    }

    // Крупная иконка 192×192, загружается один раз и кэшируется.
    private fun art(context: Context): Bitmap? {
        artCache?.let { return it }
        // A failed decode is not cached, so the next call tries again.
        val source = BitmapFactory.decodeResource(context.resources, R.drawable.ic_launcher_art) ?: return null
        val bitmap = if (source.width == 192) source else Bitmap.createScaledBitmap(source, 192, 192, true)
        artCache = bitmap
        return bitmap
    }

    /**
     * FLAG_UPDATE_CURRENT replaces the url extra on an existing PendingIntent that has the same
     * request code.
     */
    private fun open(context: Context, url: String, request: Int): PendingIntent {
        val intent = Intent(context, CrmActivity::class.java)
            .putExtra("url", url)
            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP)
        return PendingIntent.getActivity(
            context, request, intent,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE,
        )
    }
}
