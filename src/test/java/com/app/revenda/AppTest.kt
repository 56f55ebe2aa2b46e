package com.app.revenda

import android.os.Looper
import android.provider.Settings
import com.app.revenda.data.remote.AuthModel
import com.app.revenda.data.remote.RevendaAPIEvent
import com.app.revenda.data.remote.TcpService
import com.app.revenda.stubs.ApiServer
import com.app.revenda.utils.AppConfig
import com.app.revenda.utils.AuthHelper
import com.app.revenda.utils.DeviceUtils
import com.fasterxml.jackson.module.kotlin.jacksonObjectMapper
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.ExperimentalCoroutinesApi
import kotlinx.coroutines.async
import org.junit.After
import org.junit.Before
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.io.File

/** The app under Robolectric with the API server's replacement from stubs/ on loopback. */
@RunWith(RobolectricTestRunner::class)
abstract class AppTest {
    val app get() = RuntimeEnvironment.getApplication() as RevendaApplication
    val api get() = app.defaultApi as TcpService
    lateinit var server: ApiServer

    @Before
    fun startServer() {
        // A real device always has an ANDROID_ID; the ids that DeviceUtils keeps outlive a test.
        Settings.Secure.putString(app.contentResolver, Settings.Secure.ANDROID_ID, "5e1f00d5a1b2c3d4")
        DeviceUtils.androidId = ""
        DeviceUtils.seriaisBugados = ""
        server = ApiServer("America/Manaus", mapOf("maria" to "1234")).start()
    }

    @After
    fun stopServer() {
        app.defaultApi.close()
        server.stop()
    }

    // Writes the app's config and starts the Application again, as a launch with it would.
    fun startApp(urls: List<String> = listOf(server.url), protocol: String = "TCP", updateUrl: String? = null) {
        val config = AppConfig(urls, protocol, 9000, listOfNotNull(updateUrl))
        jacksonObjectMapper().writeValue(File(app.filesDir, "config.json"), config)
        app.onCreate()
    }

    fun login(senha: String = "1234"): AuthModel? {
        val result = await {
            api.sendEvent(RevendaAPIEvent.login, mapOf("login" to "maria", "senha" to senha), AuthModel::class.java)
        }
        result.data?.let { AuthHelper.setAuth(app, it) }
        return result.data
    }

    // Runs the main looper until the condition holds, as the app's threads post to it.
    fun waitFor(condition: () -> Boolean) {
        val end = System.currentTimeMillis() + 20000
        while (!condition()) {
            check(System.currentTimeMillis() < end) { "timed out" }
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(20)
        }
    }

    @OptIn(ExperimentalCoroutinesApi::class)
    fun <T> await(block: suspend () -> T): T {
        val result = CoroutineScope(Dispatchers.IO).async { block() }
        waitFor { result.isCompleted }
        return result.getCompleted()
    }
}
