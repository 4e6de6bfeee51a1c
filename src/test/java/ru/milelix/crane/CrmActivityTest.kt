/*
 * Drives CrmActivity under Robolectric through its WebView client and the MicBridge it registers.
 * It covers which address loads, which hosts are blocked, how the voice file is served, the
 * microphone permission and audio-focus flow, and the /alive watch that follows a main-frame
 * error. The helper getters find the WebView and header by walking the decor view, so they depend
 * on the header being the first TextView in the tree. Checks that need the network use FakeCrm
 * together with waitFor.
 */
package ru.milelix.crane

import android.Manifest
import android.app.NotificationManager
import android.content.Intent
import android.media.AudioManager
import android.webkit.CookieManager
import android.webkit.WebResourceError
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.TextView
import java.io.File
import java.nio.ByteBuffer
import java.nio.ByteOrder
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class CrmActivityTest {
    /**
     * The url extra is put even when it is null; getStringExtra then returns null and the screen
     * falls back to Crm.ORIGIN.
     */
    private fun open(url: String? = null): CrmActivity =
        Robolectric.buildActivity(CrmActivity::class.java, Intent().putExtra("url", url)).setup().get()

    private val CrmActivity.web get() = window.decorView.all().filterIsInstance<WebView>().single()
    private val CrmActivity.header get() = window.decorView.all().filterIsInstance<TextView>().first()
    /**
     * The bridge is read back from the shadow WebView under the name CrmActivity registered, so
     * the tests act on the same MicBridge instance that the request interceptor snapshots.
     */
    private val CrmActivity.mic get() = shadowOf(web).getJavascriptInterface("CraneMic") as MicBridge

    @Test
    fun crmScreenOpensChatAndLogsSession() {
        val screen = open("${Crm.ORIGIN}/chat/42")
        assertEquals("${Crm.ORIGIN}/chat/42", shadowOf(screen.web).lastLoadedUrl)
        assertTrue(screen.web.settings.javaScriptEnabled)
        assertTrue(screen.header.text.contains(BuildConfig.VERSION_NAME))
        assertEquals(LinkService::class.java.name, shadowOf(screen).nextStartedService.component!!.className)
        // This holds only on SDK 33 and up, because onCreate requests POST_NOTIFICATIONS only
        // there.
        assertEquals(Manifest.permission.POST_NOTIFICATIONS, shadowOf(screen).lastRequestedPermission.requestedPermissions[0])

        CookieManager.getInstance().setCookie(Crm.ORIGIN, "sid=1")
        // onPageFinished is called directly, and it logs session=true only because a cookie was
        // set for Crm.ORIGIN just before.
        shadowOf(screen.web).webViewClient.onPageFinished(screen.web, Crm.ORIGIN)
        waitFor { AppLog.text().contains("[auth] page ${Crm.ORIGIN} session=true") }

        screen.header.performClick()
        assertEquals(MainActivity::class.java.name, shadowOf(screen).nextStartedActivity.component!!.className)
    }

    @Test
    fun foreignAddressesStayOut() {
        // Чужой хост, начинающийся с имени CRM.
        val screen = open("${Crm.ORIGIN}.evil/chat/1")
        // The host "<origin>.evil" starts with the CRM's name but is refused by Crm.allowedUrl, so
        // the screen loads the bare origin instead.
        assertEquals(Crm.ORIGIN, shadowOf(screen.web).lastLoadedUrl)
        val client = shadowOf(screen.web).webViewClient
        // shouldOverrideUrlLoading returns true to block a load, so it is true for the foreign
        // host and false for the LAN origin, which counts as a CRM host.
        assertTrue(client.shouldOverrideUrlLoading(screen.web, request("${Crm.ORIGIN}.evil/")))
        assertFalse(client.shouldOverrideUrlLoading(screen.web, request("${Crm.LAN_ORIGIN}/chat/1")))
    }

    @Test
    fun pageReadsVoiceMessage() {
        val screen = open()
        shadowOf(screen.application).grantPermissions(Manifest.permission.RECORD_AUDIO)
        val client = shadowOf(screen.web).webViewClient
        val voice = "${Crm.ORIGIN}/app/voice.wav?ready=1"
        // Before any recording, snapshot yields null and so does the interceptor, which lets the
        // request go on to the network.
        assertNull(client.shouldInterceptRequest(screen.web, request(voice)))

        assertEquals("ok", screen.mic.start())
        // The short sleep gives the recorder time to write some audio before finish.
        Thread.sleep(30)
        assertEquals("ok", screen.mic.finish())
        val answer = client.shouldInterceptRequest(screen.web, request(voice))!!
        assertEquals("audio/wav", answer.mimeType)
        // With ready=1, the served bytes equal the voice-ready.wav copy that finish leaves in
        // cacheDir.
        assertArrayEquals(File(screen.cacheDir, "voice-ready.wav").readBytes(), answer.data.readBytes())
    }

    @Test
    fun micWithoutPermissionAsks() {
        val screen = open()
        // Without RECORD_AUDIO, start returns a prompt text, and requestMic posts the permission
        // request to the UI thread.
        assertEquals("Разрешите микрофон приложению ACME и нажмите кнопку ещё раз.", screen.mic.start())
        assertEquals(Manifest.permission.RECORD_AUDIO, shadowOf(screen).lastRequestedPermission.requestedPermissions[0])
    }

    @Test
    fun recordingKeepsRealSizesAndCancelDeletes() {
        val screen = open()
        shadowOf(screen.application).grantPermissions(Manifest.permission.RECORD_AUDIO)
        val mic = screen.mic
        val take = File(screen.cacheDir, "voice.wav")
        val ready = File(screen.cacheDir, "voice-ready.wav")
        assertEquals("ok", mic.start())
        Thread.sleep(20)
        assertEquals("ok", mic.pause())
        assertSizes(take)
        assertEquals("ok", mic.resume())
        Thread.sleep(20)
        assertEquals("ok", mic.finish())
        assertSizes(ready)
        // After finish there is no open recorder to resume, so resume returns the text shown when
        // the microphone did not open.
        assertEquals("Микрофон не открылся. Нажмите кнопку ещё раз.", mic.resume())
        // cancel removes both the running take and the ready copy.
        mic.cancel()
        assertFalse(take.exists())
        assertFalse(ready.exists())
    }

    @Test
    fun newTakeAfterPauseGivesUpTheOldRecorder() {
        val screen = open()
        shadowOf(screen.application).grantPermissions(Manifest.permission.RECORD_AUDIO)
        val audio = shadowOf(screen.getSystemService(AudioManager::class.java))
        assertEquals("ok", screen.mic.start())
        val first = audio.lastAudioFocusRequest.audioFocusRequest
        assertEquals("ok", screen.mic.pause())
        assertEquals("ok", screen.mic.start())
        // Starting a new take while paused must abandon the audio focus request of the first take;
        // assertSame checks that it is the very same request object.
        assertSame(first, audio.lastAbandonedAudioFocusRequest)
        screen.mic.cancel()
    }

    @Test
    fun unavailableUntilAliveThenReloads() {
        val screen = open()
        val notices = shadowOf(screen.getSystemService(NotificationManager::class.java))
        // A bare WebResourceError subclass is enough, because CrmActivity looks only at
        // isForMainFrame on the request.
        val error = object : WebResourceError() {
            override fun getErrorCode() = WebViewClient.ERROR_CONNECT
            override fun getDescription() = "refused"
        }
        // Сервера нет.
        shadowOf(screen.web).webViewClient.onReceivedError(screen.web, request(Crm.ORIGIN), error)
        // request() marks the request as main-frame, so onReceivedError starts watch(). With no
        // server, the first failed /alive posts notification 2 (DOWN) and switches the header
        // text.
        waitFor { notices.getNotification(2) != null }
        assertEquals("CRM временно недоступна", screen.header.text)

        // Once FakeCrm answers /alive with 204, the loop ends within one 5 s sleep: it cancels
        // notification 2, restores the version header and reloads the WebView exactly once.
        FakeCrm().use { crm ->
            crm.route("/alive", "", 204)
            waitFor { shadowOf(screen.web).reloadInvocations == 1 }
            assertNull(notices.getNotification(2))
            assertTrue(screen.header.text.contains(BuildConfig.VERSION_NAME))
        }
    }

    /** Размеры RIFF и data в заголовке совпадают с файлом. */
    private fun assertSizes(wav: File) {
        // A 44-byte WAV header holds the RIFF size at offset 4 (file length minus 8) and the data
        // size at offset 40 (file length minus 44), both little-endian. For example, a 1044-byte
        // file holds 1036 and 1000.
        val head = ByteBuffer.wrap(wav.readBytes(), 0, 44).order(ByteOrder.LITTLE_ENDIAN)
        // A length above 44 shows that audio was written after the header.
        assertTrue(wav.length() > 44)
        assertEquals(wav.length() - 8, head.getInt(4).toLong())
        assertEquals(wav.length() - 44, head.getInt(40).toLong())
    }
}
