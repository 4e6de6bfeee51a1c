/*
 * Keeps a diagnostic log. Every line goes to logcat and, once init has set the file, is also
 * appended to a private file on one background thread. That same thread trims the file and clears
 * it, and text reads it back.
 */
package ru.milelix.crane

import android.content.Context
import android.util.Log
import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.concurrent.Executors

/**
 * Локальный диагностический журнал — пишется в файл в приватном хранилище,
 * текст доступен через [text].
 */
object AppLog {
    private const val TAG = "STCrm"
    @Volatile
    private var file: File? = null
    private val io = Executors.newSingleThreadExecutor()
    /**
     * SimpleDateFormat is not thread-safe, so line formats the timestamp while holding a lock on
     * this instance.
     */
    private val stamp = SimpleDateFormat("HH:mm:ss.SSS", Locale.US)
    /**
     * When an append pushes the file past this size, the file is rewritten with only its last
     * 200,000 characters.
     */
    private const val MAX_BYTES = 400_000

    fun init(context: Context) {
        file = File(context.filesDir, "crm-link.log")
        line("app", "start v=${BuildConfig.VERSION_NAME} code=${BuildConfig.VERSION_CODE} origin=${Crm.ORIGIN}")
    }

    fun auth(message: String) = line("auth", message)
    fun net(message: String) = line("net", message)
    fun update(message: String) = line("upd", message)

    fun line(kind: String, message: String) {
        val text = "${synchronized(stamp) { stamp.format(Date()) }} [$kind] $message"
        Log.i(TAG, text)
        // Before init runs, a line reaches only logcat.
        val f = file ?: return
        io.execute {
            try {
                f.appendText(text + "\n")
                // Переросший файл обрезается до последней половины лимита
                if (f.length() > MAX_BYTES) f.writeText(f.readText().takeLast(MAX_BYTES / 2))
            } catch (_: Exception) {}
        }
    }

    fun text(): String = try {
        file?.takeIf { it.exists() }?.readText().orEmpty()
    } catch (_: Exception) { "" }

    fun clear() {
        // Clearing is queued on the same single thread, so it runs after earlier appends and
        // before the marker line written next.
        io.execute { try { file?.writeText("") } catch (_: Exception) {} }
        line("app", "log cleared")
    }
}
