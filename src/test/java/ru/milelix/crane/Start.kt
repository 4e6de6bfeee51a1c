/*
 * Boots the app as the manifest describes it and prints what the launcher screen set up: the
 * Application class, the launcher Activity, the URL its WebView loaded and the class behind
 * CraneMic. It makes no assertions.
 */
package ru.milelix.crane

import android.app.Activity
import android.webkit.WebView
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/**
 * Запуск приложения под Robolectric (не тест): mvn -q test -Dtest=Start.
 * CraneApp и экран-лаунчер создаются по манифесту; печатается, что открыл экран.
 */
@RunWith(RobolectricTestRunner::class)
class Start {
    @Test
    fun run() {
        val app = RuntimeEnvironment.getApplication()
        val launch = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
        @Suppress("UNCHECKED_CAST")
        val type = Class.forName(launch.component!!.className) as Class<Activity>
        val screen = Robolectric.buildActivity(type, launch).setup().get()
        val web = shadowOf(screen.window.decorView.all().filterIsInstance<WebView>().single())
        println("app: ${app.javaClass.name}")
        println("screen: ${type.name}")
        println("url: ${web.lastLoadedUrl}")
        // The ?. chain prints null if nothing is registered under CraneMic.
        println("js: CraneMic -> ${web.getJavascriptInterface("CraneMic")?.javaClass?.name}")
    }
}
