/*
 * Does the app's HTTP calls to the CRM over HttpURLConnection. Each call opens its connection
 * through open, which never follows redirects, and disconnects in finally. Network failures are
 * written to AppLog and returned as null or false instead of being thrown. version and download
 * fall back from the main origin to the LAN one. notify sends the session cookie, and alive uses
 * short timeouts as a quick probe.
 */
package ru.milelix.crane

import java.io.File
import java.net.HttpURLConnection
import java.net.URL
import org.json.JSONObject

/**
 * HTTP-обмен с CRM. Отдельно от UI.
 */
object CrmClient {

    /** Все запросы открываются здесь; при ошибке открытия — null и запись в журнал. */
    private fun open(url: String, cookie: String?, connectMs: Int = 15000, readMs: Int = 20000): HttpURLConnection? = try {
        (URL(url).openConnection() as HttpURLConnection).also { c ->
            c.instanceFollowRedirects = false   // по редиректам не переходим
            // The defaults are 15 s to connect and 20 s to read. alive lowers both to 3 s, and
            // downloads allow 20 s and 120 s.
            c.connectTimeout = connectMs
            c.readTimeout = readMs
            c.setRequestProperty("User-Agent", "STCrane/${BuildConfig.VERSION_NAME}")
            c.setRequestProperty("Accept", "*/*")
            // A null or blank cookie sends no Cookie header, so calls that pass null, such as
            // version and download, go without a session.
            if (!cookie.isNullOrBlank()) c.setRequestProperty("Cookie", cookie)
        }
    } catch (e: Exception) {
        AppLog.net("open ${e.javaClass.simpleName}: ${e.message} $url")
        null
    }

    private fun get(url: String, cookie: String?, tag: String): String? {
        val started = System.currentTimeMillis()
        val c = open(url, cookie) ?: run { AppLog.net("$tag open fail $url"); return null }
        return try {
            val code = c.responseCode
            // Any status other than 200 yields null, including a redirect that was not followed,
            // and the body is read only on 200.
            if (code != 200) { AppLog.net("$tag http $code $url ${System.currentTimeMillis() - started}ms"); null }
            else c.inputStream.bufferedReader().use { it.readText() }
                .also { AppLog.net("$tag ok ${it.length}b ${System.currentTimeMillis() - started}ms") }
        } catch (e: Exception) {
            AppLog.net("$tag error ${e.javaClass.simpleName}: ${e.message}"); null
        } finally { c.disconnect() }
    }

    /**
     * Живость основного origin'а: /alive должен ответить 204 или 200.
     */
    fun alive(): Boolean {
        val started = System.currentTimeMillis()
        val c = open("${Crm.ORIGIN}/alive", null, connectMs = 3000, readMs = 3000)
            ?: return false.also { AppLog.net("alive fail open ${System.currentTimeMillis() - started}ms") }
        return try {
            // Any other code, such as an unfollowed redirect, counts as not alive.
            c.responseCode.let { it == 204 || it == 200 }
                .also { AppLog.net("alive ${c.responseCode} ${System.currentTimeMillis() - started}ms") }
        } catch (e: Exception) {
            AppLog.net("alive error ${e.javaClass.simpleName}: ${e.message}"); false
        } finally { c.disconnect() }
    }

    /**
     * Свежий version.json. Сначала с основного адреса, при неудаче — с запасного в локальной сети.
     */
    fun version(): RemoteVersion? {
        get(Crm.VERSION_URL, null, "version")?.let { parseVersion(it)?.let { v ->
            return v.also { AppLog.update("version ${v.name} code=${v.code} url=${v.url}") } }
        }
        // Reached only if the main URL failed or its body did not parse; the LAN result, or null,
        // is returned as it is.
        val alt = get(Crm.LAN_VERSION_URL, null, "version-lan")?.let { parseVersion(it) }
        if (alt != null) AppLog.update("version-lan ${alt.name} code=${alt.code} url=${alt.url}")
        else AppLog.update("version unavailable")
        return alt
    }

    /** chat/notify?after=N с cookie сессии: последний id и сообщения после N. */
    fun notify(cookie: String, after: Int): Pair<Int, List<Incoming>>? {
        val body = get("${Crm.ORIGIN}/chat/notify?after=$after", cookie, "notify") ?: return null
        val json = JSONObject(body)
        // Without a latest field the caller's after value is kept, so the next poll repeats the
        // same cursor; for example, after=41 with no latest returns 41.
        val latest = json.optInt("latest", after)
        // A missing messages array still returns the cursor, paired with an empty list.
        val arr = json.optJSONArray("messages") ?: return latest to emptyList()
        return latest to (0 until arr.length()).map { i ->
            val m = arr.getJSONObject(i)
            // Missing fields become 0 or empty strings through optInt and optString.
            Incoming(m.optInt("id"), m.optInt("conversationId"), m.optString("title"), m.optString("author"))
        }
    }

    /**
     * Скачать APK с проверкой: размер > 100 kB и сигнатура «PK» (zip). Если по основной ссылке
     * не вышло, пробуется тот же путь на другом origin'е CRM. Возвращает true только для целого файла.
     */
    fun download(url: String, target: File): Boolean {
        if (pullApk(url, target)) return true
        // Only URLs on one of the two CRM origins have a counterpart; for example,
        // ORIGIN/app/x.apk is retried as LAN_ORIGIN/app/x.apk.
        val alt = Crm.swapOrigin(url) ?: return false
        AppLog.update("download retry $alt")
        return pullApk(alt, target)
    }

    private fun pullApk(url: String, target: File): Boolean {
        // Файл берём только с хостов CRM.
        if (!Crm.allowedUrl(url)) { AppLog.update("download reject host $url"); return false }
        val started = System.currentTimeMillis()
        AppLog.update("download start $url")
        val c = open(url, null, connectMs = 20000, readMs = 120000)
            ?: return false.also { AppLog.update("download open fail $url") }
        return try {
            if (c.responseCode != 200) {
                AppLog.update("download http ${c.responseCode} $url ${System.currentTimeMillis() - started}ms")
                false
            } else {
                // The whole body is copied into target before any check, overwriting whatever the
                // file held before.
                c.inputStream.use { ins -> target.outputStream().use { out -> ins.copyTo(out) } }
                // Both checks must pass: a 90,000-byte file starting with PK still fails, and so
                // does a 2 MB file without the zip signature.
                val size = target.length()
                // A file shorter than two bytes fails, because read then returns fewer than 2.
                val magic = target.inputStream().use { ins ->
                    val b = ByteArray(2); ins.read(b) == 2 && b[0] == 'P'.code.toByte() && b[1] == 'K'.code.toByte()
                }
                (size > 100_000 && magic).also {
                    AppLog.update("download ${if (it) "ok" else "bad"} size=$size zip=$magic ${System.currentTimeMillis() - started}ms")
                }
            }
        } catch (e: Exception) {
            AppLog.update("download error ${e.javaClass.simpleName}: ${e.message}"); false
        } finally { c.disconnect() }
    }

    private fun parseVersion(body: String): RemoteVersion? = try {
        val o = JSONObject(body)
        val arr = o.optJSONArray("history")
        val hist = mutableListOf<ReleaseNote>()
        // Each history entry's missing fields default to 0 or empty strings.
        if (arr != null) for (i in 0 until arr.length()) {
            val n = arr.getJSONObject(i)
            hist += ReleaseNote(
                n.optInt("code"), n.optString("name"),
                n.optString("date"), n.optString("notes"),
            )
        }
        val code = o.optInt("versionCode")
        val name = o.optString("versionName")
        val url = o.optString("url")
        // An absent or empty history is replaced by Versions.builtIn, and missing top-level fields
        // give code 0 and an empty name and url.
        RemoteVersion(code, name, url, hist.ifEmpty { Versions.builtIn })
    } catch (e: Exception) { AppLog.update("version parse ${e.message}"); null }
}
