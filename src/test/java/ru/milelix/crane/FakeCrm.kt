/*
 * Test support: an HTTPS server that answers like the CRM, plus the waitFor, View.all and request
 * helpers shared by the test classes. Routes match the exact path and ignore the query; unknown
 * paths get 404 with no body. A route can be replaced while the server runs, and the next request
 * sees the new answer. Because hits is appended only after the response body is closed, a test
 * waiting on hits sees a request that has already been answered.
 */
package ru.milelix.crane

import android.net.Uri
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.webkit.WebResourceRequest
import com.sun.net.httpserver.HttpsConfigurator
import com.sun.net.httpserver.HttpsServer
import java.io.File
import java.net.InetSocketAddress
import java.security.KeyStore
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList
import javax.net.ssl.KeyManagerFactory
import javax.net.ssl.SSLContext
import org.robolectric.Shadows.shadowOf

/**
 * Локальная CRM по HTTPS на host:443 с сертификатом src/test/resources/crm.p12.
 * Ответы задаются по пути; каждый запрос попадает в [hits] как «uri cookie» уже после ответа.
 */
class FakeCrm(host: String = "127.0.0.1") : AutoCloseable {
    val hits = CopyOnWriteArrayList<String>()
    private val routes = ConcurrentHashMap<String, Pair<Int, ByteArray>>()
    /**
     * The port is fixed at 443, so only one instance can run per host; the tests start a second
     * one on Crm.LAN_HOST.
     */
    private val server = HttpsServer.create(InetSocketAddress(host, 443), 0).apply {
        val keys = KeyStore.getInstance("PKCS12")
        File("src/test/resources/crm.p12").inputStream().use { keys.load(it, PASSWORD) }
        val kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm()).apply { init(keys, PASSWORD) }
        httpsConfigurator = HttpsConfigurator(SSLContext.getInstance("TLS").apply { init(kmf.keyManagers, null, null) })
        createContext("/") { ex ->
            val (code, body) = routes[ex.requestURI.path] ?: (404 to ByteArray(0))
            // A length of -1 tells HttpExchange that there is no body, which empty routes need; 0
            // would mean a chunked body.
            ex.sendResponseHeaders(code, if (body.isEmpty()) -1 else body.size.toLong())
            ex.responseBody.use { it.write(body) }
            // getFirst returns null when no Cookie header came, and the entry then ends in "null".
            hits += "${ex.requestURI} ${ex.requestHeaders.getFirst("Cookie")}"
        }
        start()
    }

    fun route(path: String, body: ByteArray, code: Int = 200) { routes[path] = code to body }
    fun route(path: String, body: String, code: Int = 200) = route(path, body.toByteArray(), code)

    /**
     * stop(0) closes the server at once, without waiting for open exchanges.
     */
    override fun close() = server.stop(0)

    private companion object { val PASSWORD = "changeit".toCharArray() }
}

/** Ждёт условия до 15 с, прокручивая главный Looper. */
fun waitFor(what: () -> Boolean) {
    val end = System.currentTimeMillis() + 15_000
    while (!what()) {
        check(System.currentTimeMillis() < end) { "не дождались" }
        // Idling the main Looper runs UI work posted from background threads, such as
        // runOnUiThread blocks, so conditions that depend on it can become true.
        shadowOf(Looper.getMainLooper()).idle()
        Thread.sleep(20)
    }
}

/** Все View экрана, в глубину. */
fun View.all(): List<View> = listOf(this) + ((this as? ViewGroup)?.let { g -> (0 until g.childCount).flatMap { g.getChildAt(it).all() } } ?: emptyList())

/** GET-запрос главного фрейма, как его видит WebViewClient. */
fun request(url: String) = object : WebResourceRequest {
    override fun getUrl(): Uri = Uri.parse(url)
    // Main frame and GET are fixed, and these are what CrmActivity's error and voice handlers
    // check.
    override fun isForMainFrame() = true
    override fun isRedirect() = false
    override fun hasGesture() = false
    override fun getMethod() = "GET"
    override fun getRequestHeaders() = emptyMap<String, String>()
}
