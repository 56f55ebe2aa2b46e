/*
 * Sets the default time zone from stored startup data when the app is created and builds one
 * shared TCP API service whose address comes from the configured URL list. The service's callbacks
 * show toasts and track consecutive connection errors in a shared counter that rotates through the
 * URLs. When another device logs in, the callbacks log out the registered MainActivity. The
 * printer is chosen lazily on first use by trying candidates in order and falling back to
 * Bluetooth. setMainActivity must be called before that logout can run.
 */
package com.app.revenda

import android.app.Application
import android.content.Context
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.util.Log
import android.widget.Toast
import com.app.revenda.data.remote.ApiInterface
import com.app.revenda.data.remote.TcpService
import com.app.revenda.printer.BluetoothPrinter
import com.app.revenda.printer.JicaiPrinter
import com.app.revenda.printer.NewLandPrinter
import com.app.revenda.printer.Printer
import com.app.revenda.printer.SunmiPrinter
import com.app.revenda.printer.VerifonePrinter
import com.app.revenda.ui.main.MainActivity
import com.app.revenda.utils.AuthHelper
import com.app.revenda.utils.StartupDataHelper
import kotlinx.coroutines.launch
import java.util.TimeZone

class RevendaApplication : Application() {


    companion object {
        private var instance: RevendaApplication? = null
        /**
         * Throws NullPointerException if called before the init block has stored the instance.
         */
        fun applicationContext(): Context? {
            return instance!!.applicationContext
        }
    }

    init {
        instance = this
    }

    /**
     * Replaces the shared service's context with the caller's, so later callback toasts use the
     * most recent caller's context.
     */
    fun getDefaultApi(context: Context): ApiInterface {
        defaultApi.context = context
        return defaultApi
    }

    val defaultPrinter by lazy { createDefaultPrinter() }
    private fun createDefaultPrinter(): Printer {

        // Candidates are tried in list order. The first two depend only on Build.MANUFACTURER,
        // compared in upper case. The last two are built and kept only if isConnected reports
        // true.
        val printerProviders: List<() -> Printer?> = listOf(
            { if (Build.MANUFACTURER.uppercase() == "NEWLAND") NewLandPrinter(this) else null },
            { if (Build.MANUFACTURER.uppercase() == "VERIFONE") VerifonePrinter(this) else null },
            { SunmiPrinter(this).let { if (!it.isConnected()) null else it } },
            { JicaiPrinter(this).let { if (!it.isConnected()) null else it } }
        )

        for (provider in printerProviders) {
            try {
                val printer = provider()
                if (printer != null) {
                    return printer
                }
            } catch (e: Exception) {
                // A provider that throws is logged and skipped, and the loop moves on to the next
                // one.
                Log.e("teste", "Falha ao inicializar uma impressora. Tentando a próxima.", e)
            }
        }

        // Reached only when every provider returned null or threw.
        return BluetoothPrinter()
    }

    /**
     * Counts consecutive connection errors; reset on connect, on failover and by loadConfigData.
     */
    var counterError = 0
    var indexUrl = 0
    private var urlList = emptyList<String>()
    /**
     * Any value other than "TCP", taken from the config's netProtocol, makes onConnect
     * re-authenticate when a token is stored.
     */
    var apiType = "TCP"
    lateinit var defaultApi: ApiInterface

    private var retryQtd = 3
    private var timeOut = 15000
    private fun makeApiService(): ApiInterface {
        // Runs before the service is built, so the configured timeout rather than 15000 reaches
        // it. Connection is captured by the callbacks and updated on failover so their logs name
        // the current address.
        var connection = loadConfigData()
        val service = TcpService(this, connection).apply {
            timeOut = this@RevendaApplication.timeOut
        }

        service.onConnect = {
            Toast.makeText(
                service.context,
                getString(R.string.conectado_com_sucesso) + " #" + indexUrl, Toast.LENGTH_LONG
            ).show()
            counterError = 0
            if (apiType != "TCP") {
                val auth = AuthHelper.getAuth(this)
                if (auth?.token != null)
                    applicationScope.launch {
                        launchAuthentication(service,"ApiInterface")
                    }
            }
        }
        // The toast is posted to the main looper so it shows on the UI thread.
        service.onDisconnect = {
            Log.d("ApiInterface", "Disconected from server " + connection)
            Handler(Looper.getMainLooper()).post {
                Toast.makeText(
                    service.context, getString(R.string.conexao_fechada) + " #" + indexUrl,
                    Toast.LENGTH_LONG
                ).show()
            }
        }
        // Failover: with retryQtd 3, the URL index advances on the fifth consecutive error
        // (counter 4 > 3), wraps to 0 past the last URL, points the service at that URL, and the
        // counter restarts at 1.
        service.onConnectError = {
            if (urlList.isNotEmpty()) {
                if (counterError > retryQtd) {
                    indexUrl++
                    if (indexUrl > urlList.size - 1) indexUrl = 0
                    connection = urlList[indexUrl]
                    service.apiAddress = connection
                    counterError = 0
                }
                counterError++
            }
            Log.d(
                "ApiInterface",
                "Error when trying to conect on server $connection $counterError"
            )
            Toast.makeText(
                service.context,
                R.string.erro_conexao, Toast.LENGTH_LONG
            ).show()
        }
        // Logs out only if an activity was registered. Any exception here is logged, not rethrown.
        service.onOtherDeviceConection = {
            try {
                if (mainActivity != null) { // Verifica se mainActivity foi inicializada
                    Handler(Looper.getMainLooper()).post {
                        Toast.makeText(
                            service.context,
                            R.string.logging_from_another_device,
                            Toast.LENGTH_LONG
                        ).show()

                        getMainActivity().logout()
                    }
                } else {
                    Log.w("RevendaApplication", "onOtherDeviceConection chamado, mas a MainActivity não está inicializada.")
                }
            } catch (e: Exception) {
                Log.e("RevendaApplication", "Erro em onOtherDeviceConection", e)
            }
        }
        return service
    }


    private var mainActivity: MainActivity? = null

    /**
     * Throws until setMainActivity has been called.
     */
    fun getMainActivity(): MainActivity {
        return mainActivity ?: throw UninitializedPropertyAccessException("lateinit property mainActivity has not been initialized")
    }

    /**
     * Each call resets indexUrl and counterError. With a config, the URL list is replaced and its
     * first entry returned; a null or empty list throws. Without one, the previous list's first
     * URL is returned, or BuildConfig.ENDPOINT if that list is empty.
     */
    fun loadConfigData(): String {
        val config = StartupDataHelper.loadAppConfig()
        indexUrl = 0
        counterError = 0
        return if (config != null) {
            urlList = config.listUrl!!
            apiType = config.netProtocol
            timeOut = config.networkTimeOut

            config.listUrl[indexUrl]
        } else {
            if (urlList.isEmpty()) BuildConfig.ENDPOINT else urlList.first()
        }

    }

    override fun onCreate() {
        super.onCreate()
        // The time zone is set before the service is created.
        TimeZone.setDefault(TimeZone.getTimeZone(StartupDataHelper.getTimeZone()))
        defaultApi = makeApiService()
    }

    override fun onTerminate() {
        // Touching defaultPrinter here creates the printer if it was never used.
        defaultApi.close()
        defaultPrinter.onDestroy()
        super.onTerminate()
    }

    fun reconnectApiService() {
        defaultApi.close()
        // Reconnects to the current failover URL, not the first one; with no stored URLs, to the
        // service's own address.
        defaultApi.connect(urlList.getOrElse(indexUrl) { defaultApi.apiAddress })
    }

    /**
     * Throws ClassCastException unless the context is a MainActivity.
     */
    fun setMainActivity(context: Context) {
        mainActivity = context as MainActivity

    }

}
