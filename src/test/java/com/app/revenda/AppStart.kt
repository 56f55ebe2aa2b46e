package com.app.revenda

import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.app.revenda.stubs.UpdateServer
import com.app.revenda.ui.login.LoginActivity
import org.junit.Test
import org.robolectric.Robolectric
import java.io.File
import java.nio.file.Files

/**
 * The app's start, not a test (the default test run leaves it out): starts the servers'
 * replacements from stubs/ on loopback, writes the app's config to point at them, starts the
 * Application under Robolectric and opens the launcher screen, printing what it shows.
 */
class AppStart : AppTest() {

    private fun View.print() {
        if (this is TextView) println("${javaClass.simpleName}: ${text.ifEmpty { hint ?: "" }}")
        if (this is ViewGroup) for (i in 0 until childCount) getChildAt(i).print()
    }

    @Test
    fun start() {
        val folder = Files.createTempDirectory("update").toFile()
        File(folder, "version").writeText("${BuildConfig.VERSION_CODE}")
        val update = UpdateServer(folder).start()
        println("API server: ${server.url}, update server: ${update.url}")
        startApp(updateUrl = update.url)
        val login = Robolectric.buildActivity(LoginActivity::class.java).setup().get()
        println("${login.title}")
        login.window.decorView.print()
        update.stop()
    }
}
