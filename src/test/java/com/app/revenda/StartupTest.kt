/*
 * Checks start-up behaviour under Robolectric. It covers building the TCP service from the config,
 * storing startup info and reapplying its time zone, and importing a config from Downloads. It
 * also covers the device id rules and the update check driven from the admin screen. Servers are
 * the stubs on loopback, and await and waitFor pump the main looper while the calls run.
 */
package com.app.revenda

import android.content.Intent
import android.os.Environment
import android.provider.Settings
import com.app.revenda.data.remote.RevendaAPIEvent
import com.app.revenda.stubs.UpdateServer
import com.app.revenda.ui.login.AdminActivity
import com.app.revenda.utils.AppConfig
import com.app.revenda.utils.DeviceUtils
import com.app.revenda.utils.StartupDataHelper
import com.app.revenda.utils.StartupInfo
import com.fasterxml.jackson.module.kotlin.jacksonObjectMapper
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import java.io.File
import java.nio.file.Files
import java.util.TimeZone

class StartupTest : AppTest() {

    @Test
    fun startBuildsTheServiceFromTheConfigAndTheStoredTimeZone() {
        // The service connects to the first URL, the timeout comes from startApp's 9000, and the
        // protocol string is kept as given.
        startApp(listOf(server.url, "http://127.0.0.1:1"), protocol = "SOCKET")
        assertEquals(server.url, api.apiAddress)
        assertEquals(9000, api.client.timeOut)
        assertEquals("SOCKET", app.apiType)

        // Fetching startup info saves the server's zone, and the second onCreate applies it as the
        // default time zone.
        await { StartupDataHelper.requestStartupInfo(api) }
        app.onCreate()
        assertEquals("America/Manaus", TimeZone.getDefault().id)
    }

    @Test
    fun startupInfoReloadsAtMostEvery300Seconds() {
        startApp()
        login()
        assertEquals("America/Manaus", StartupDataHelper.getTimeZone())

        // With the file deleted and the connection closed, a second login soon after does not
        // fetch startup info again.
        File(app.filesDir, "startup_info.json").delete()
        api.close()
        login()
        assertFalse(File(app.filesDir, "startup_info.json").exists())
    }

    @Test
    fun loadConfigImportsTheDownloadsConfig() {
        startApp()
        val downloads = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS)
        // With no file in Downloads, loadConfig throws and the saved config keeps the single
        // server URL.
        assertTrue(runCatching { StartupDataHelper.loadConfig() }.isFailure)
        assertEquals(listOf(server.url), StartupDataHelper.loadAppConfig()?.listUrl)

        downloads.mkdirs()
        jacksonObjectMapper().writeValue(File(downloads, "config.json"), AppConfig(listOf("http://127.0.0.1:2"), "TCP", 5000))
        // A valid file replaces the saved config and is then deleted from Downloads.
        StartupDataHelper.loadConfig()
        assertEquals(listOf("http://127.0.0.1:2"), StartupDataHelper.loadAppConfig()?.listUrl)
        assertFalse(File(downloads, "config.json").exists())
    }

    @Test
    fun deviceIdSkipsBuggySerialsAndTakesTheSetOne() {
        val folder = Files.createTempDirectory("update").toFile()
        val androidId = Settings.Secure.getString(app.contentResolver, Settings.Secure.ANDROID_ID).uppercase()
        // The served list includes this device's upper-cased ANDROID_ID, so getDeviceId has to
        // pick another id.
        File(folder, "serialBugado").writeText("0000000000000000\n$androidId\n")
        val update = UpdateServer(folder).start()
        // DeviceUtils fetches the list from this endpoint.
        DeviceUtils.endpoint = update.url
        assertTrue(await { DeviceUtils.checkDeviceNrSerial(app) })
        assertNotEquals(androidId, DeviceUtils.getDeviceId(app))

        // A serial that has been set is returned as is. 26585128F05603E3 is recognised as a
        // developer device, and SERIAL0001 is not.
        DeviceUtils.setDeviceId(app, "SERIAL0001")
        assertEquals("SERIAL0001", DeviceUtils.getDeviceId(app))
        assertFalse(DeviceUtils.checkIsDeveloperDevice(app))
        DeviceUtils.setDeviceId(app, "26585128F05603E3")
        assertTrue(DeviceUtils.checkIsDeveloperDevice(app))
        // With no serial given, an MD5 of the time is set.
        DeviceUtils.setDeviceId(app, "")
        // The regex checks the hex form an MD5 digest takes: 16 bytes written as 32 digits.
        assertTrue(DeviceUtils.getDeviceId(app).matches(Regex("[0-9A-F]{32}")))
        update.stop()
    }

    @Test
    fun updateDownloadsANewerVersionOrSaysItIsCurrent() {
        val folder = Files.createTempDirectory("update").toFile()
        File(folder, "version").writeText("${BuildConfig.VERSION_CODE + 1}")
        // The APK is 300000 bytes, so the progress bar ends at 300000 of 300000 once the download
        // completes.
        File(folder, "app.apk").writeBytes(ByteArray(300_000) { it.toByte() })
        val update = UpdateServer(folder).start()
        startApp(updateUrl = update.url)
        val admin = Robolectric.buildActivity(AdminActivity::class.java).setup().get()
        val button = admin.requireViewById<android.widget.Button>(R.id.btAtualizarApp)
        val progress = admin.requireViewById<android.widget.ProgressBar>(R.id.pbAdmin)

        button.performClick()
        // The button is re-enabled when the check ends, so it marks completion for the wait.
        waitFor { button.isEnabled }
        val install = shadowOf(admin).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, install.action)
        assertEquals("application/vnd.android.package-archive", install.type)
        assertEquals(300_000, progress.progress)
        assertEquals(300_000, progress.max)

        // The server now reports the installed version, so the second check shows the toast
        // instead of downloading.
        File(folder, "version").writeText("${BuildConfig.VERSION_CODE}")
        button.performClick()
        waitFor { button.isEnabled }
        assertEquals("O aplicativo já está atualizado", ShadowToast.getTextOfLatestToast())
        update.stop()
    }
}
