/*
 * Versions and journal screen: the current version, the release history (from version.json once
 * it answered, else the built-in one), an update button when a newer version exists, and the
 * diagnostic journal with a clear button. The INSTALL action hands the downloaded APK to the
 * package installer.
 */
package ru.milelix.crane

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.Button
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import androidx.core.content.FileProvider
import java.io.File
import kotlin.concurrent.thread

class MainActivity : Activity() {
    private lateinit var history: TextView
    private lateinit var update: Button

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val box = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(24, 24, 24, 24)
        }
        box.addView(TextView(this).apply { text = "ACME ${BuildConfig.VERSION_NAME} (${BuildConfig.VERSION_CODE})" })
        update = Button(this).apply { text = "Обновить"; visibility = View.GONE }
        box.addView(update)
        history = TextView(this)
        box.addView(history)
        showHistory(Versions.builtIn)
        val log = TextView(this).apply { text = AppLog.text() }
        box.addView(Button(this).apply {
            text = "Очистить журнал"
            setOnClickListener { AppLog.clear(); log.text = "" }
        })
        box.addView(log)
        setContentView(ScrollView(this).apply { addView(box) })

        if (intent.action == INSTALL) File(cacheDir, "update").listFiles()?.firstOrNull()?.let { install(it) }
        thread(isDaemon = true, name = "st-version") {
            val v = CrmClient.version() ?: return@thread
            runOnUiThread { offer(v) }
        }
    }

    private fun offer(v: RemoteVersion) {
        showHistory(v.history)
        if (v.code <= BuildConfig.VERSION_CODE) return
        update.text = "Обновить до ${v.name}"
        update.visibility = View.VISIBLE
        update.setOnClickListener {
            update.isEnabled = false
            thread(isDaemon = true, name = "st-update") {
                val apk = fetchUpdate(this, v)
                runOnUiThread {
                    update.isEnabled = true
                    if (apk != null) install(apk)
                }
            }
        }
    }

    private fun showHistory(notes: List<ReleaseNote>) {
        history.text = notes.sortedByDescending { it.code }
            .joinToString("\n\n") { "${it.name} — ${it.date}\n${it.notes}" }
    }

    // Установщик пакетов получает APK через FileProvider.
    private fun install(apk: File) {
        val uri = FileProvider.getUriForFile(this, "$packageName.files", apk)
        startActivity(
            Intent(Intent.ACTION_VIEW)
                .setDataAndType(uri, "application/vnd.android.package-archive")
                .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
        )
    }

    companion object {
        const val INSTALL = "ru.milelix.crane.INSTALL"

        /**
         * Если на сервере версия новее, скачивает APK в cacheDir/update/ (в папке остаётся только
         * он) и возвращает файл; иначе null.
         */
        fun fetchUpdate(context: Context, v: RemoteVersion? = CrmClient.version()): File? {
            if (v == null || v.code <= BuildConfig.VERSION_CODE) return null
            val dir = File(context.cacheDir, "update")
            dir.deleteRecursively()
            dir.mkdirs()
            val apk = File(dir, "ACME-${v.name}.apk")
            if (CrmClient.download(v.url, apk)) return apk
            apk.delete()
            return null
        }
    }
}
