/*
 * The launcher screen: a top line with the version above a WebView that shows the CRM. Only the
 * CRM's hosts load in it; the page records voice through MicBridge, registered as CraneMic, and
 * reads the take as <origin>/app/voice.wav, answered here from MicBridge.snapshot. When the main
 * page fails, /alive is polled every 5 s off the UI thread until the CRM answers again.
 */
package ru.milelix.crane

import android.Manifest
import android.app.Activity
import android.app.NotificationManager
import android.content.Intent
import android.os.Build
import android.os.Bundle
import android.webkit.CookieManager
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.LinearLayout
import android.widget.TextView
import java.io.ByteArrayInputStream
import kotlin.concurrent.thread

class CrmActivity : Activity() {
    private lateinit var header: TextView
    private lateinit var web: WebView
    private lateinit var mic: MicBridge

    /** Идёт проверка /alive; сбрасывается, когда CRM ответила или экран закрыт. */
    @Volatile private var watching = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        header = TextView(this).apply {
            setPadding(24, 12, 24, 12)
            setBackgroundColor(getColor(R.color.sage))
            // Журнал версий и обновление — по нажатию на верхнюю строку.
            setOnClickListener { startActivity(Intent(this@CrmActivity, MainActivity::class.java)) }
        }
        showDown(false)
        web = WebView(this)
        web.settings.javaScriptEnabled = true
        web.settings.domStorageEnabled = true
        mic = MicBridge(this)
        web.addJavascriptInterface(mic, "CraneMic")
        web.webViewClient = Client()
        setContentView(LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            addView(header)
            addView(web, LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1f))
        })
        val url = intent.getStringExtra("url")
        web.loadUrl(if (Crm.allowedUrl(url)) url!! else Crm.ORIGIN)

        startForegroundService(Intent(this, LinkService::class.java))
        if (Build.VERSION.SDK_INT >= 33) requestPermissions(arrayOf(Manifest.permission.POST_NOTIFICATIONS), 2)
    }

    override fun onDestroy() {
        watching = false
        super.onDestroy()
    }

    /** Вызывается из MicBridge (поток JavaScript), поэтому запрос идёт в UI-потоке. */
    fun requestMic() = runOnUiThread { requestPermissions(arrayOf(Manifest.permission.RECORD_AUDIO), 1) }

    private fun showDown(down: Boolean) {
        header.text = if (down) "CRM временно недоступна" else "ACME ${BuildConfig.VERSION_NAME}"
    }

    // Главная страница не открылась: раз в 5 с спрашиваем /alive, пока CRM не ответит.
    private fun watch() {
        if (watching) return
        watching = true
        thread(isDaemon = true, name = "st-alive") {
            var shown = false
            while (watching && !CrmClient.alive()) {
                if (!shown) {
                    shown = true
                    runOnUiThread {
                        showDown(true)
                        Notices.show(this, "ACME", "CRM временно недоступна", DOWN)
                    }
                }
                Thread.sleep(5000)
            }
            runOnUiThread {
                if (!watching) return@runOnUiThread
                watching = false
                showDown(false)
                getSystemService(NotificationManager::class.java).cancel(DOWN)
                web.reload()
            }
        }
    }

    private inner class Client : WebViewClient() {
        // Чужие хосты в WebView не открываются.
        override fun shouldOverrideUrlLoading(view: WebView, request: WebResourceRequest): Boolean =
            !Crm.allowed(request.url.host)

        override fun onPageFinished(view: WebView, url: String) {
            val cookie = CookieManager.getInstance().getCookie(Crm.ORIGIN)
            AppLog.auth("page $url session=${!cookie.isNullOrBlank()}")
        }

        override fun onReceivedError(view: WebView, request: WebResourceRequest, error: WebResourceError) {
            if (request.isForMainFrame) watch()
        }

        // GET <origin>/app/voice.wav — текущая запись, ?ready=1 — готовая копия после finish.
        override fun shouldInterceptRequest(view: WebView, request: WebResourceRequest): WebResourceResponse? {
            val url = request.url
            if (request.method != "GET" || !Crm.allowed(url.host) || url.path != "/app/voice.wav") return null
            val wav = mic.snapshot(url.getQueryParameter("ready") == "1") ?: return null
            return WebResourceResponse("audio/wav", null, ByteArrayInputStream(wav))
        }
    }

    private companion object {
        /** Id уведомления «CRM временно недоступна». */
        const val DOWN = 2
    }
}
