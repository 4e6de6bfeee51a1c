/*
 * Foreground service that asks the CRM for new chat messages every 20 s with the WebView's session
 * cookie and posts one notification per conversation. The first answer only sets the mark. Once
 * at start it downloads a newer version, if any, and prompts to install it.
 */
package ru.milelix.crane

import android.app.NotificationManager
import android.app.Service
import android.content.Intent
import android.os.IBinder
import android.webkit.CookieManager
import kotlin.concurrent.thread

class LinkService : Service() {
    @Volatile private var running = false

    /** Последний id, о котором уже знаем; null — ещё не было ни одного ответа. */
    private var after: Int? = null

    override fun onBind(intent: Intent?): IBinder? = null

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        startForeground(Notices.ONGOING, Notices.quiet(this))
        if (!running) {
            running = true
            thread(isDaemon = true, name = "st-link") {
                if (MainActivity.fetchUpdate(this) != null) Notices.promptInstall(this)
                while (running) {
                    round()
                    Thread.sleep(20_000)
                }
            }
        }
        return START_STICKY
    }

    override fun onDestroy() {
        running = false
        super.onDestroy()
    }

    /** Один опрос chat/notify; без cookie сессии запроса нет. */
    @Synchronized
    fun round() {
        val cookie = CookieManager.getInstance().getCookie(Crm.ORIGIN) ?: return
        val (latest, rows) = try {
            CrmClient.notify(cookie, after ?: 0)
        } catch (e: Exception) {
            AppLog.net("notify parse ${e.message}"); null
        } ?: return
        val nm = getSystemService(NotificationManager::class.java)
        // Первый ответ только ставит отметку; дальше — одно уведомление на беседу.
        if (after != null) for (row in rows) nm.notify(1000 + row.conversationId, Notices.message(this, row))
        after = latest
    }
}
