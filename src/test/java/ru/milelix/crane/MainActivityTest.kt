/*
 * Exercises MainActivity and CrmClient's version and download rules against FakeCrm. It covers the
 * header and journal, the history taken from version.json, the update button, the download into
 * cacheDir/update and the install intent. It also covers the fallback to the LAN host when the
 * main one fails. The tests expect the build to be 1.0.18 with code 19, so version code 20 counts
 * as newer and 19 as the same. The zip body begins with "PK" and is 120 002 bytes long; download
 * accepts it, while a short "PK" body and a long body without "PK" are refused.
 */
package ru.milelix.crane

import android.app.NotificationManager
import android.content.Intent
import android.view.View
import android.widget.Button
import android.widget.TextView
import java.io.File
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    private val crm = FakeCrm()
    private val apk = "${Crm.ORIGIN}/app/crane-1.0.19.apk"
    private val zip = "PK".toByteArray() + ByteArray(120_000)
    private val history = """[{"code":20,"name":"1.0.19","date":"10.12.2026","notes":"Новое"}]"""

    @After
    fun stop() = crm.close()

    /**
     * versionName is written as 1.0.(code-1), so 20 gives 1.0.19, matching the apk file name.
     */
    private fun version(code: Int, history: String = "[]") = crm.route(
        "/app/version.json",
        """{"versionCode":$code,"versionName":"1.0.${code - 1}","url":"$apk","history":$history}""",
    )

    private fun open(intent: Intent? = null) = Robolectric.buildActivity(MainActivity::class.java, intent).setup().get()
    private fun MainActivity.texts() = window.decorView.all().filterIsInstance<TextView>()
    /**
     * single fails unless exactly one Button starts with the prefix, so "Обновить" is used only
     * where the update button is the only match.
     */
    private fun MainActivity.button(text: String) = texts().filterIsInstance<Button>().single { it.text.startsWith(text) }

    @Test
    fun versionsAndJournal() {
        version(20, history)
        // Waiting for the start line first means the journal TextView, filled once in onCreate,
        // already contains it.
        waitFor { AppLog.text().contains("start v=1.0.18") }
        val screen = open()
        assertEquals("ACME 1.0.18 (19)", screen.texts()[0].text)
        val journal = screen.texts().last()
        assertTrue(journal.text.contains("start v=1.0.18"))
        // The history appears only after the background version fetch posts offer to the UI
        // thread.
        waitFor { screen.texts().any { it.text.startsWith("1.0.19 — 10.12.2026\nНовое") } }
        assertEquals(View.VISIBLE, screen.button("Обновить до 1.0.19").visibility)

        screen.button("Очистить журнал").performClick()
        assertEquals("", journal.text)
        waitFor { !AppLog.text().contains("start v=") }
    }

    @Test
    fun updateDownloadsAndInstalls() {
        version(20, history)
        crm.route("/app/crane-1.0.19.apk", zip)
        val screen = open()
        waitFor { screen.texts().any { it.text.startsWith("Обновить до") } }
        screen.button("Обновить до").performClick()
        // The download runs on the st-update thread, so the test waits for the installer activity
        // to start.
        waitFor { shadowOf(screen).peekNextStartedActivity() != null }
        assertInstaller(shadowOf(screen).nextStartedActivity)
        // fetchUpdate wipes cacheDir/update before downloading, so the folder holds only the new
        // APK.
        assertEquals(listOf("ACME-1.0.19.apk"), File(screen.cacheDir, "update").list()!!.toList())

        // Служба при запуске скачивает то же и предлагает установку; уведомление открывает установщик.
        val service = Robolectric.buildService(LinkService::class.java).create().startCommand(0, 1).get()
        val notices = shadowOf(service.getSystemService(NotificationManager::class.java))
        waitFor { notices.getNotification(3) != null }
        service.onDestroy()
        val prompt = shadowOf(notices.getNotification(3).contentIntent).savedIntent
        assertEquals(MainActivity.INSTALL, prompt.action)
        val installing = open(prompt)
        assertInstaller(shadowOf(installing).nextStartedActivity)
    }

    private fun assertInstaller(intent: Intent) {
        assertEquals(Intent.ACTION_VIEW, intent.action)
        assertEquals("application/vnd.android.package-archive", intent.type)
        // The authority is the package name plus ".files", as install builds it.
        assertEquals("content://ru.milelix.crane.files/update/ACME-1.0.19.apk", intent.data.toString())
        assertTrue(intent.flags and Intent.FLAG_GRANT_READ_URI_PERMISSION != 0)
    }

    @Test
    fun versionRules() {
        val app = RuntimeEnvironment.getApplication()
        // Та же версия — ничего не скачивается.
        version(19)
        // Code 19 is not greater than the build's 19, so fetchUpdate returns null before any
        // download request.
        assertNull(MainActivity.fetchUpdate(app))
        assertFalse(crm.hits.any { it.startsWith("/app/crane") })
        // Без истории остаётся встроенная.
        assertSame(Versions.builtIn, CrmClient.version()!!.history)
        // Основной адрес не отвечает — version.json с запасного.
        crm.route("/app/version.json", "", 500)
        // With the main host answering 500, version() asks the LAN host, which only this second
        // FakeCrm serves.
        FakeCrm(Crm.LAN_HOST).use { lan ->
            lan.route("/app/version.json", """{"versionCode":21,"versionName":"1.0.20","url":"$apk"}""")
            assertEquals(21, CrmClient.version()!!.code)
        }
    }

    @Test
    fun downloadRules() {
        val target = File(RuntimeEnvironment.getApplication().cacheDir, "test.apk")
        // A host that merely begins with Crm.HOST is refused before any request is sent, so hits
        // stays empty.
        assertFalse(CrmClient.download("https://${Crm.HOST}.evil/app/crane.apk", target))
        assertTrue(crm.hits.isEmpty())
        crm.route("/app/crane-1.0.19.apk", "PK small")
        // A body that starts with "PK" but is only 8 bytes long is refused.
        assertFalse(CrmClient.download(apk, target))
        crm.route("/app/crane-1.0.19.apk", ByteArray(120_000) { 'X'.code.toByte() })
        // 120 000 bytes without the "PK" start are refused too.
        assertFalse(CrmClient.download(apk, target))
        // Основной отдаёт 404 — тот же путь на запасном.
        crm.route("/app/crane-1.0.19.apk", "", 404)
        FakeCrm(Crm.LAN_HOST).use { lan ->
            lan.route("/app/crane-1.0.19.apk", zip)
            // The main host's 404 sends the same path to the LAN host, whose full body is saved to
            // target.
            assertTrue(CrmClient.download(apk, target))
            assertEquals(zip.size.toLong(), target.length())
        }
    }

    @Test
    fun historyFallsBackWhenVersionFails() {
        val screen = open()
        // With no version route the fetch fails and logs "version unavailable"; idling the Looper
        // then runs any posted UI work before the built-in history is checked.
        waitFor { AppLog.text().contains("version unavailable") }
        shadowOf(android.os.Looper.getMainLooper()).idle()
        assertTrue(screen.texts().any { it.text.startsWith("1.0.18 — 03.12.2026\n") })
        // The update button stays hidden, because offer never ran.
        assertEquals(View.GONE, screen.button("Обновить").visibility)
    }
}
