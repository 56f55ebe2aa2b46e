package com.app.revenda.utils

import android.os.Environment
import com.app.revenda.RevendaApplication
import com.app.revenda.data.remote.ApiInterface
import com.app.revenda.data.remote.RevendaAPIEvent
import com.fasterxml.jackson.module.kotlin.jacksonObjectMapper
import java.io.File
import java.util.TimeZone

data class AppConfig(
    val listUrl: List<String>?,
    val netProtocol: String = "TCP",
    val networkTimeOut: Int = 15000,
    val listUrlUpdate: List<String>? = null
)

data class StartupInfo(val timeZone: String?)

object StartupDataHelper {
    private const val CONFIG = "config.json"
    private const val STARTUP_INFO = "startup_info.json"
    private val json = jacksonObjectMapper()
    private val context get() = RevendaApplication.applicationContext()!!

    // Null while the app has no config file.
    fun loadAppConfig(): AppConfig? {
        val file = File(context.filesDir, CONFIG)
        return if (file.exists()) json.readValue(file, AppConfig::class.java) else null
    }

    /**
     * Importa o arquivo de configuração deixado na pasta Downloads, como o DeviceUtils faz com o
     * .device_id.txt. Lança exceção se não houver arquivo ou se ele não for válido.
     */
    fun loadConfig() {
        val file = File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), CONFIG)
        json.readValue(file, AppConfig::class.java)
        file.copyTo(File(context.filesDir, CONFIG), overwrite = true)
        file.delete()
    }

    // Puts the URL typed in the admin screen first in the config's list, so the app connects to it.
    fun saveUrl(url: String) {
        if (url.isBlank()) return
        val config = loadAppConfig() ?: AppConfig(null)
        json.writeValue(File(context.filesDir, CONFIG), config.copy(listUrl = listOf(url) + (config.listUrl ?: emptyList()).minus(url)))
    }

    suspend fun requestStartupInfo(api: ApiInterface) {
        val result = api.sendEvent(RevendaAPIEvent.getStartupInfo, null, StartupInfo::class.java)
        result.data?.let { json.writeValue(File(context.filesDir, STARTUP_INFO), it) }
    }

    fun getTimeZone(): String {
        val file = File(context.filesDir, STARTUP_INFO)
        val info = if (file.exists()) json.readValue(file, StartupInfo::class.java) else null
        return info?.timeZone ?: TimeZone.getDefault().id
    }

    fun clearTerminalInvalido() {
        File(context.filesDir, STARTUP_INFO).delete()
        AuthHelper.setAuth(context, null)
    }
}
