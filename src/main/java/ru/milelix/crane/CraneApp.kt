/*
 * Sets up the log first so its start line reaches the file, then prepares notices and lets WebView
 * keep session cookies.
 */
package ru.milelix.crane

import android.app.Application
import android.webkit.CookieManager

class CraneApp : Application() {
    override fun onCreate() {
        super.onCreate()
        AppLog.init(this)
        Notices.ensure(this)
        // Куки сессии хранятся в CookieManager WebView.
        try { CookieManager.getInstance().setAcceptCookie(true) } catch (_: Exception) {}
    }
}
