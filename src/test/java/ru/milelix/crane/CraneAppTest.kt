/*
 * Checks under Robolectric that the application object writes a start line to the journal on
 * launch, and that its onCreate removes the two older notification channels and creates the quiet
 * and mail ones.
 */
package ru.milelix.crane

import android.app.NotificationChannel
import android.app.NotificationManager
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class CraneAppTest {
    @Test
    fun startWritesJournalAndReplacesChannels() {
        val app = RuntimeEnvironment.getApplication()
        assertTrue(app is CraneApp)
        // waitFor polls while idling the main Looper between checks, so the test does not rely on
        // the journal line being written synchronously.
        waitFor { AppLog.text().contains("[app] start v=1.0.18 code=19 origin=${Crm.ORIGIN}") }

        val nm = app.getSystemService(NotificationManager::class.java)
        // The old channels are created just before onCreate runs again, so their absence
        // afterwards shows that onCreate deletes them rather than never creating them.
        nm.createNotificationChannel(NotificationChannel("crane-link", "old", NotificationManager.IMPORTANCE_HIGH))
        nm.createNotificationChannel(NotificationChannel("crane-link-quiet", "old", NotificationManager.IMPORTANCE_MIN))
        app.onCreate()
        assertNull(nm.getNotificationChannel("crane-link"))
        assertNull(nm.getNotificationChannel("crane-link-quiet"))
        assertNotNull(nm.getNotificationChannel(Notices.CHANNEL_QUIET))
        assertNotNull(nm.getNotificationChannel(Notices.CHANNEL_MAIL))
    }
}
