/*
 * Keeps one TCP connection to the host and port of a URL string, opened on a background IO
 * coroutine and then switched to non-blocking mode. Every request is framed with DataPack. An
 * exchange first drains stale bytes with a zero-timeout read, then writes the packed data, then
 * polls reads until DataPack reports a whole packet. exchangeLock serializes these exchanges and
 * the probe in isConnected, so no caller can read another's reply. Errors close the socket, clear
 * the connected flag and fire "disconected" on onSocketEvent; sending needs a finished connect,
 * signalled by "connected".
 */
package com.app.revenda.data.remote

import android.util.Log
import com.app.revenda.utils.DataPack
import java.net.InetSocketAddress
import java.net.URL
import java.nio.ByteBuffer
import java.nio.channels.NotYetConnectedException
import java.nio.channels.SelectionKey
import java.nio.channels.Selector
import java.nio.channels.SocketChannel
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class SimpleTcpClient {
    lateinit var socket: SocketChannel
    var apiAddress: String = ""
    /**
     * Milliseconds; read throws once its empty-read waiting passes this, and it is also the wait
     * used when read gets no timeout argument.
     */
    var timeOut: Int = 15000                        //15 segundos

    private var connected: Boolean = false          //não esta conectado
    internal var isConnecting: Boolean = false          //o socket não esta em modo connect
    var onSocketEvent: ((event: String) -> Unit)? = null

    val selector: Selector = Selector.open()
    private val scope = CoroutineScope(Dispatchers.IO)
    // One exchange at a time on the socket: a probe or another request would read its reply.
    private val exchangeLock = Any()
    internal val TAG = "JSocket"

    // =======================================================================
    suspend fun checkConnected(): Boolean {
        return withContext(Dispatchers.IO) {
            isConnected()
        }
    }

    /**
     * Runs the same probe on the IO scope but hands the result to the callback on the Main
     * dispatcher.
     */
    fun checkConnected(callback: (isConnected: Boolean) -> Unit) {
        scope.launch {
            val connected = isConnected()
            withContext(Dispatchers.Main) { callback(connected) }
        }
    }

    /**
     * Lê do socket até montar um pacote completo.
     * Sem dados, espera em passos de 500 ms; passado o limite devolve o que leu,
     * ou lança exceção se também passou de [timeOut].
     */
    @Throws(Exception::class)
    private fun read(timeout: Int? = null): ByteArray? {
        var result = ByteArray(0)
        val buffer = ByteBuffer.allocate(32768)
        var totalWaitTime = 0

        // Worked case for read(0) with nothing pending: first empty read, 0 > 0 is false, so it
        // sleeps 500; second empty read, 500 > 0 returns the bytes so far. With the default,
        // waiting reaches 15500 > 15000 and throws.
        do {
            //--- rewind ---
            buffer.rewind()

            //--- read ---
            val cont = socket.read(buffer)
            // The buffer is reused for every read, so only the first cont bytes belong to this
            // chunk.
            if (cont > 0) for (i in 0..cont - 1) result += buffer[i]
            if (cont == -1) throw (Exception("Stream fechado ... reseta o socket ai brow!"))

            //--- aguarda por mais ---
            if (cont == 0) {
                if (totalWaitTime > (timeout ?: timeOut)) {
                    if (totalWaitTime > timeOut) throw (Exception("Tempo de espera excedido!"))
                    return result
                }

                //--- wait ---
                totalWaitTime += 500; Thread.sleep(500)
                continue
            }

            //--- pacote completo? ---
            if (cont > 0) {
                val pack = DataPack()
                // All bytes gathered so far are parsed again from the start after each chunk, and
                // the packet payload is returned once assign reports it complete.
                val complete = pack.assign(ByteBuffer.wrap(result))
                if (complete) return pack.data
                // Restarts the wait so the time limit counts from the last chunk received, not
                // from the first read.
                totalWaitTime = 0
            }
        } while (cont != -1)

        return null
    }

    @Throws(Exception::class)
    private fun write(message: ByteArray): Int {
        // Makes one write call and returns its byte count; writeData uses that count to decide
        // closeSocket.
        val terminatedMessage = ByteBuffer.wrap(message)
        return socket.write(terminatedMessage)
    }

    fun close() {
        // The flag is cleared first, and the isInitialized check lets close run even if connect
        // never created a socket.
        this.setConnected(false)
        if (this::socket.isInitialized && socket.isOpen) socket.close()

        Log.d(TAG, "Desconectando...")
        onSocketEvent?.invoke("disconected")
    }

    /**
     * Conecta em segundo plano ao endereço informado (ou ao último usado).
     * Ignora a chamada se já houver uma tentativa em andamento.
     */
    @Synchronized
    fun connect(apiAddress: String? = null) {
        //--- não conecta ---
        if (this.isConnecting) return

        //--- muda o estado ---
        this.isConnecting = true

        //--- novo endereço ---
        if (apiAddress != null) this.apiAddress = apiAddress
        // The address is copied before launch, so a later change to apiAddress does not affect
        // this attempt.
        val api = this.apiAddress

        //----------------------------------------------------------------
        scope.launch {
            try {
                val remote = URL(api)
                socket = SocketChannel.open()

                //--- mode is blocked .. seria a normalidade, o register é que corta
                socket.socket().connect(InetSocketAddress(remote.host, remote.port), 5000)
                socket.socket().keepAlive = true

                if (socket.isConnectionPending) {
                    socket.finishConnect()
                }
                Log.d(TAG, "connected")

                //--- non-blocked ---
                socket.configureBlocking(false)
                socket.register(selector, SelectionKey.OP_READ)

                //--- marca como conectado ---
                setConnected(true)
                onSocketEvent?.invoke("connected")
            } catch (e: Exception) {
                // On failure a half-opened channel is closed, but the connected flag is left as it
                // was.
                if (this@SimpleTcpClient::socket.isInitialized) socket.close()
                onSocketEvent?.invoke("connect_error")
                Log.d(TAG, e.message.toString())
            } finally {
                // Reseta o status de conexão, pois não terminou
                this@SimpleTcpClient.isConnecting = false
            }
        }

    }

    fun isConnected(): Boolean {
        try {
            try {
                // The probe runs only on a finished connection. read(0) throws when the peer has
                // closed the stream, which leads to close(); any pending bytes it reads are thrown
                // away.
                if (this::socket.isInitialized && !this.isConnecting && this.connected) synchronized(exchangeLock) { this.read(0) }
            } catch (e: Exception) {
                // A socket that is not yet connected is logged but not closed.
                if (e !is NotYetConnectedException) close()
                Log.d(TAG, e.message ?: "")
            }
        } catch (ignored: Throwable) {
        }
        // The flag is read after the probe, so a peer that has closed already shows as false.
        return this.connected
    }

    fun setConnected(connected: Boolean) {
        this.connected = connected
    }

    /*--- Async ---*/
    fun sendEvent(data: ByteArray, callback: ((result: ByteArray, closeSocket: Boolean) -> Unit)?) {
        scope.launch {
            try {
                // The three steps run under the lock so that the drain, the request and its reply
                // stay together.
                val result = synchronized(exchangeLock) {
                    this@SimpleTcpClient.read(0) //limpa o buffer
                    this@SimpleTcpClient.write(DataPack(data = data).toByteArray())
                    this@SimpleTcpClient.read()
                }

                // A null reply gives closeSocket true. On exceptions the client is closed below,
                // but the callback still gets an empty array with closeSocket false.
                if (result == null) callback?.invoke(ByteArray(0), true) else callback?.invoke(result, false)
            } catch (e: Exception) {
                this@SimpleTcpClient.close()
                callback?.invoke(ByteArray(0), false)
                Log.d(TAG, e.message ?: "")
            }
        }
    }

    /*--- Suspense ---*/
    suspend fun sendEvent(data: ByteArray): Result<ByteArray> {
        return withContext(Dispatchers.IO) {
            try {
                val result = synchronized(exchangeLock) {
                    this@SimpleTcpClient.read(0) //clear buffer
                    this@SimpleTcpClient.write(DataPack(data = data).toByteArray())
                    this@SimpleTcpClient.read()
                }
                if (result == null) {
                    // A missing reply becomes a failure without closing the connection, unlike a
                    // thrown exception.
                    Result.failure(Exception("Resposta vazia do servidor"))
                } else Result.success(result)
            } catch (e: Exception) {
                this@SimpleTcpClient.close()
                Log.d(TAG, e.message ?: "")
                Result.failure(e)
            }
        }
    }

    /**
     * The request is sent without waiting for a reply. The response is always empty, and
     * closeSocket is true when nothing was written or the write threw.
     */
    fun writeData(data: ByteArray, callback: ((response: ByteArray, closeSocket: Boolean) -> Unit)?) {
        scope.launch {
            try {
                val written = synchronized(exchangeLock) {
                    this@SimpleTcpClient.read(0) //clear buffer
                    this@SimpleTcpClient.write(DataPack(data = data).toByteArray())
                }
                callback?.invoke(ByteArray(0), written <= 0)
            } catch (e: Exception) {
                this@SimpleTcpClient.close()
                callback?.invoke(ByteArray(0), true)
                Log.d(TAG, e.message ?: "")
            }
        }
    }
} //classe
