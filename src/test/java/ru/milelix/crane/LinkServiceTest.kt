/*
 * Checks LinkService's chat/notify polling against FakeCrm. The first answer only sets the mark;
 * later answers notify once per conversation at id 1000 plus the conversation id, and the after
 * parameter carries the last latest value. It also covers a missing cookie, a failed answer, and
 * blank titles and authors. Each test gets a fresh FakeCrm on port 443, closed in stop.
 */
package ru.milelix.crane

import android.app.Notification
import android.app.NotificationManager
import android.webkit.CookieManager
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class LinkServiceTest {
    private val crm = FakeCrm()

    @After
    fun stop() = crm.close()

    /**
     * answer replaces the /chat/notify route, so every later poll gets this body until it is
     * replaced again.
     */
    private fun answer(latest: Int, vararg rows: String) =
        crm.route("/chat/notify", """{"latest":$latest,"messages":[${rows.joinToString(",")}]}""")

    private fun row(id: Int, chat: Int, title: String, author: String) =
        """{"id":$id,"conversationId":$chat,"title":"$title","author":"$author"}"""

    @Test
    fun newMessagesNotifyOncePerConversation() {
        CookieManager.getInstance().setCookie(Crm.ORIGIN, "sid=7")
        answer(5, row(5, 3, "Старое", "Анна"))
        // startCommand starts the service thread, which polls after its update check. That first
        // round only records latest=5 and posts nothing.
        val service = Robolectric.buildService(LinkService::class.java).create().startCommand(0, 1).get()
        assertEquals(Notices.ONGOING, shadowOf(service).lastForegroundNotificationId)
        waitFor { "/chat/notify?after=0 sid=7" in crm.hits }

        answer(7, row(6, 11, "Склад", "Иван"), row(7, 12, "Офис", "Ольга"))
        // round is @Synchronized, so this direct call cannot interleave with a round on the
        // service thread.
        service.round()
        assertEquals("/chat/notify?after=5 sid=7", crm.hits.last())
        val notices = shadowOf(service.getSystemService(NotificationManager::class.java))
        assertEquals(2, notices.allNotifications.count { it.channelId == Notices.CHANNEL_MAIL })
        // Conversation 3 came in the first answer, which only set the mark, so id 1003 stays
        // empty.
        assertNull(notices.getNotification(1003))
        val chat = notices.getNotification(1011)
        assertEquals("Склад", chat.extras.getString(Notification.EXTRA_TITLE))
        val open = shadowOf(chat.contentIntent).savedIntent
        assertEquals(CrmActivity::class.java.name, open.component!!.className)
        assertEquals("${Crm.ORIGIN}/chat/11", open.getStringExtra("url"))
        assertEquals("${Crm.ORIGIN}/chat/12", shadowOf(notices.getNotification(1012).contentIntent).savedIntent.getStringExtra("url"))
        service.onDestroy()
    }

    @Test
    fun noCookieFailedAnswerAndBlankNames() {
        val service = Robolectric.buildService(LinkService::class.java).create().get()
        answer(5)
        service.round()
        // Without a cookie for Crm.ORIGIN, round returns before sending any request.
        assertTrue(crm.hits.isEmpty())

        CookieManager.getInstance().setCookie(Crm.ORIGIN, "sid=7")
        service.round()
        // The 500 answer yields nothing, so after stays at 5.
        crm.route("/chat/notify", "", 500)
        service.round()
        answer(6, row(6, 4, " ", " "))
        service.round()
        // Worked through: the first round with a cookie asks after=0 and sets the mark to 5. The
        // 500 round asks after=5 and leaves it unchanged. The last round asks after=5 again and,
        // since the mark is set, notifies conversation 4 as id 1004.
        assertEquals(listOf("after=0", "after=5", "after=5"), crm.hits.map { it.substringAfter('?').substringBefore(' ') })
        val chat = shadowOf(service.getSystemService(NotificationManager::class.java)).getNotification(1004)
        // A blank title and author fall back to "Чат" and "Сотрудник" in the notification.
        assertEquals("Чат", chat.extras.getString(Notification.EXTRA_TITLE))
        assertEquals("Сотрудник: новое сообщение", chat.extras.getString(Notification.EXTRA_TEXT))
    }
}
