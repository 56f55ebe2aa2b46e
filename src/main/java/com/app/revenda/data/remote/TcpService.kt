/*
 * Wraps a SimpleTcpClient so callers can send RevendaAPIEvent requests and get back ApiResult
 * values. Each request is a RequestTCP holding the event id, the device id and the payload,
 * encoded with PackUtils. The decoded Response is then mapped to the requested type. The suspend
 * sendEvent and the Class-callback sendEvent reconnect first when the socket is down, waiting up
 * to 5 seconds. After such a reconnect they refresh startup data through loadData, which is
 * throttled to once per 300 seconds. Socket events reach onSocketEvent and are relayed on the main
 * thread to onConnect, onDisconnect and onConnectError, while a "terminal_invalido" reply clears
 * terminal data and fires onOtherDeviceConection.
 */
package com.app.revenda.data.remote

import android.content.Context
import android.os.Handler
import android.os.Looper
import android.util.Log
import com.app.revenda.utils.AuthHelper
import com.app.revenda.utils.DeviceUtils
import com.app.revenda.utils.PackUtils
import com.app.revenda.utils.StartupDataHelper
import com.app.revenda.utils.mapTo
import com.fasterxml.jackson.core.type.TypeReference
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.TimeoutCancellationException
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeout

class TcpService : ApiInterface {
    private val TAG = "ApiInterface"
    override var context: Context
    override var apiAddress: String
    /**
     * The initializer writes 15000 straight into the field, so only later assignments run this
     * setter and copy the value to client.timeOut.
     */
    override var timeOut: Int = 15000
        set(value) {
            field = value
            client.timeOut = value
        }
    /**
     * Nothing is cached here: every read and write goes through AuthHelper with the current
     * context.
     */
    override var auth: AuthModel?
        get() {
            return AuthHelper.getAuth(context)
        }
        set(value) {
            AuthHelper.setAuth(context, value)
        }
    /**
     * Set in authenticate's reply and cleared by onSocketEvent on any socket event, so together
     * with isAuthenticating it allows one token refresh per connection.
     */
    private var isAuthenticated = false
    private var isAuthenticating = false
    /**
     * Epoch milliseconds of the last startup-data request, shared by both loadData overloads; null
     * counts as 0, so the first call always reloads.
     */
    var lastUpdate: Long? = null
    private val serviceScope = CoroutineScope(Dispatchers.Main)

    // Recarrega os dados iniciais no máximo a cada 300 segundos
    suspend fun loadData() {
        // Example: last load at 1,000,000 ms and now 1,299,999 gives 299 s, so nothing happens; at
        // 1,300,000 it gives 300 and reloads. The window starts when the request starts, not when
        // it ends.
        if ((System.currentTimeMillis() - (lastUpdate ?: 0L)) / 1000 >= 300L) {
            lastUpdate = System.currentTimeMillis()
            StartupDataHelper.requestStartupInfo(this)
        }
    }

    override suspend fun <T> sendEvent(
        event: RevendaAPIEvent,
        data: Any?,
        type: Class<T>
    ): ApiResult<T> = withContext(Dispatchers.IO) {
        try {
            // On a dead socket it polls every 50 ms; withTimeout throws
            // TimeoutCancellationException after 5000 ms, which the first catch turns into the
            // timeout result.
            if (!client.checkConnected()) {
                connect(apiAddress)
                withTimeout(5000) {
                    while (!client.isConnected()) {
                        delay(50)
                    }
                }
                if (!client.isConnected()) {
                    return@withContext ApiResult<T>(null, Error("Problema na conexão. Reconectando!"))
                }
                // Startup data is reloaded only after a reconnect, and never for a getStartupInfo
                // request itself.
                if (event != RevendaAPIEvent.getStartupInfo) {
                    loadData()
                }
            }
            val req = PackUtils.encode(RequestTCP(event.eventId, getAndroidIdFormatted(), data))
            val rawResult = client.sendEvent(req)
            if (rawResult.isFailure) {
                return@withContext ApiResult<T>(null, Error("Erro ao obter resposta do servidor!"))
            }
            val packageBytes = rawResult.getOrThrow()
            val response = PackUtils.decode(packageBytes, Response::class.java)
            // A null response means decoding yielded nothing; the error then carries a null
            // message.
            if (response == null || !response.success) {
                if (response?.message == "terminal_invalido") {
                    StartupDataHelper.clearTerminalInvalido()
                    // This block runs on the IO dispatcher, so the callback is switched to Main
                    // before it is invoked.
                    withContext(Dispatchers.Main) {
                        onOtherDeviceConection?.invoke()
                    }
                }
                return@withContext ApiResult<T>(null, Error(response?.message))
            }
            // success is always true at this point. Null data gives ApiResult(null, null), an
            // empty success, while data that mapTo cannot convert gives the generic error.
            val result = if (response.success) response.data?.mapTo(type) else null
            val err = if (result == null && response.data != null) Error("Erro ao obter resposta do servidor!") else null
            return@withContext ApiResult(result, err)
        } catch (_: TimeoutCancellationException) {
            return@withContext ApiResult<T>(null, Error("Timeout ao conectar ao servidor"))
        }catch (ex: Exception) {
            return@withContext ApiResult<T>(null, Error("Erro critico ao processar resposta - ${ex.message}"))
        }
    }
    /**
     * When a reload is due, the callback runs on the main dispatcher after requestStartupInfo
     * returns; otherwise it runs at once on the caller's thread.
     */
    fun loadData(callBack: () -> Unit) {
        if ((System.currentTimeMillis() - (lastUpdate ?: 0L)) / 1000 >= 300L) {
            lastUpdate = System.currentTimeMillis()
            serviceScope.launch {
                StartupDataHelper.requestStartupInfo(this@TcpService)
                callBack()
            }
        } else {
            callBack()
        }
    }

    /**
     * This variant does not check the connection, and on a disconnect it calls onDisconnect
     * instead of onResult. Null mapped data counts as an error here even when data was null.
     */
    override fun <T> sendEvent(
        event: RevendaAPIEvent,
        data: Any?,
        typeReference: TypeReference<T>,
        onResult: (ApiResult<T>) -> Unit
    ) {
        val req = PackUtils.encode(RequestTCP(event.eventId, getAndroidIdFormatted(), data))
        client.sendEvent(req) { packageBytes, disconnected ->
            try {
                if (!disconnected) {
                    val response = PackUtils.decode(packageBytes, Response::class.java)
                    if (response != null && response.success) {
                        val result = response.data?.mapTo(typeReference)
                        val err = if (result == null) Error("Erro ao obter resposta do servidor!") else null
                        onResult(ApiResult(result, err))
                    } else {
                        onResult(ApiResult(null, Error(response?.message)))
                    }
                } else {
                    onDisconnect?.invoke()
                }
            } catch (ex: Exception) {
                onResult(ApiResult(null, Error("Erro critico ao processar resposta - ${ex.message}")))
            }
        }
    }

    override fun <T> sendEvent(
        event: RevendaAPIEvent,
        data: Any?,
        type: Class<T>,
        onResult: (ApiResult<T>) -> Unit
    ) {
        // Kept as a lambda so it can run at once, or after the reconnect wait and loadData.
        val send: () -> Unit = {
            val req = PackUtils.encode(RequestTCP(event.eventId, getAndroidIdFormatted(), data))
            client.sendEvent(req) { packageBytes, disconnected ->
                Handler(Looper.getMainLooper()).post {
                    try {
                        if (!disconnected) {
                            val response = PackUtils.decode(packageBytes, Response::class.java)
                            if (response != null && response.success) {
                                val result = if (response.success) response.data?.mapTo(type) else null
                                val err = if (result == null && response.data != null) Error("Erro ao obter resposta do servidor!") else null
                                onResult(ApiResult(result, err))
                            } else {
                                if (response?.message == "terminal_invalido") {
                                    StartupDataHelper.clearTerminalInvalido()
                                    onOtherDeviceConection?.invoke()
                                }
                                onResult(ApiResult(null, Error(response?.message)))
                            }
                        } else {
                            // Unlike the TypeReference variant, a disconnect is reported to the
                            // caller rather than to onDisconnect.
                            onResult(ApiResult(null, Error("Erro ao obter resposta do servidor!")))
                        }
                    } catch (ex: Exception) {
                        onResult(ApiResult(null, Error("Erro critico ao processar resposta - ${ex.message}")))
                    }
                }
            }
        }
        client.checkConnected { connected ->
            if (!connected) {
                connect(apiAddress)
                // Aguarda até 5 segundos pela conexão
                Thread {
                    var count = 0
                    while (!client.isConnected() && count < 5000) {
                        Thread.sleep(50)
                        count += 50
                    }
                    if (client.isConnected()) {
                        if (event != RevendaAPIEvent.getStartupInfo) {
                            // send then runs either on the main dispatcher after a reload or
                            // directly on this worker thread.
                            loadData(send)
                        } else {
                            send()
                        }
                    } else {
                        Handler(Looper.getMainLooper()).post {
                            onResult(ApiResult(null, Error("Problema na conexão.Reconectando!")))
                        }
                    }
                }.start()
            } else {
                send()
            }
        }
    }

    override fun sendEvent(
        event: RevendaAPIEvent,
        data: Any?,
        onResult: (ApiResult<Any>) -> Unit
    ) {
        // Passing Any::class.java maps the response data to Any.
        sendEvent(event, data, Any::class.java, onResult)
    }

    /**
     * The same id goes into every RequestTCP and into the "i" field of the token refresh.
     */
    fun getAndroidIdFormatted(): String {
        return DeviceUtils.getDeviceId(context)
    }

    fun authenticate() {
        // One refresh a connection: the reply's onConnect would otherwise start another.
        if (isAuthenticated || isAuthenticating) return
        // Set before sending, so calls made while the reply is pending return at the guard.
        isAuthenticating = true
        val auth = AuthHelper.getAuth(context)
        // The token is null when no auth is stored.
        sendEvent(RevendaAPIEvent.atualizarToken, mapOf("t" to auth?.token, "i" to getAndroidIdFormatted()), String::class.java) {
            try {
                // Any error, or a reply equal to "TKI", goes to onOtherDeviceConection instead of
                // a token update.
                if (it.error == null && (it.data ?: "") != "TKI") {
                    val authModel = AuthHelper.getAuth(context)
                    Log.d(TAG, "Atualizando TOKEN")
                    authModel?.token = it.data ?: ""
                    AuthHelper.setAuth(context, authModel)
                    // onConnect fires only after the new token is stored.
                    onConnect?.invoke(client.socket.toString())
                } else {
                    onOtherDeviceConection?.invoke()
                }
            } finally {
                // Runs even when the reply failed or threw, so no retry happens until a socket
                // event clears isAuthenticated.
                isAuthenticated = true
                isAuthenticating = false
            }
        }
    }

    override var onConnect: ((String) -> Unit)? = null

    override var onDisconnect: (() -> Unit)? = null

    override var onConnectError: (() -> Unit)? = null

    override var onOtherDeviceConection: (() -> Unit)? = null

    /**
     * context and apiAddress have no initializers, so this constructor must assign both.
     */
    constructor(context: Context, apiAddress: String) {
        this.context = context
        this.apiAddress = apiAddress
    }

    override fun close() {
        client.close()
    }

    override fun connect(apiAddress: String) {
        // The handler is attached again on every connect, before the client starts connecting.
        client.onSocketEvent = ::onSocketEvent
        client.connect(apiAddress)
    }

    fun onSocketEvent(method: String) {
        // Every event, including "connected", clears isAuthenticated, so the next authenticate
        // call refreshes the token. Method strings not listed below are only logged.
        isAuthenticated = false
        Log.d(TAG, "SocketEvent $method ")
        Handler(Looper.getMainLooper()).post {
            when (method) {
                "disconected" -> {
                    onDisconnect?.invoke()
                }
                "connect_error" -> {
                    onConnectError?.invoke()
                }
                "connected" -> {
                    onConnect?.invoke(client.socket.toString())
                }
            }
        }
    }

    // Escreve sem aguardar resposta; o resultado só indica falha na escrita.
    override fun <T> writeDataDirect(
        event: RevendaAPIEvent,
        data: Any?,
        type: Class<T>,
        onResult: (ApiResult<T>) -> Unit
    ) {
        try {
            val req = PackUtils.encode(RequestTCP(event.eventId, getAndroidIdFormatted(), data))
            // packageBytes is ignored; success is reported as ApiResult with both fields null.
            client.writeData(req) { packageBytes, disconnected ->
                Handler(Looper.getMainLooper()).post {
                    if (!disconnected) {
                        onResult(ApiResult(null, null))
                    } else {
                        onResult(ApiResult(null, Error("Erro ao obter resposta do servidor!")))
                    }
                }
            }
        } catch (ex: Exception) {
            onResult(ApiResult(null, Error("Erro critico ao processar resposta - ${ex.message}")))
        }
    }

    /**
     * The one client this service owns; all connects, sends, writes and close calls go through it.
     */
    val client = SimpleTcpClient()
}
