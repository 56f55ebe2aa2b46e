// Replacement for the app's TCP API server, for the start and the tests, on loopback only. It
// speaks the app's framing (DataPack) and encoding (PackUtils) and keeps users, their passwords,
// their tokens and which device holds each user's session.
package com.app.revenda.stubs

import com.app.revenda.data.remote.AuthModel
import com.app.revenda.data.remote.RequestTCP
import com.app.revenda.data.remote.Response
import com.app.revenda.data.remote.RevendaAPIEvent
import com.app.revenda.utils.DataPack
import com.app.revenda.utils.PackUtils
import com.app.revenda.utils.StartupInfo
import java.io.DataInputStream
import java.io.IOException
import java.net.InetAddress
import java.net.ServerSocket
import java.net.Socket
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import kotlin.concurrent.thread

class ApiServer(private val timeZone: String, users: Map<String, String>) {
    private val passwords = ConcurrentHashMap(users)
    private val sessions = ConcurrentHashMap<String, String>()   // login -> device that holds it
    private val deviceUser = ConcurrentHashMap<String, String>() // device -> login it signed in with
    private val tokens = ConcurrentHashMap<String, String>()     // token -> login
    private val clients = ConcurrentHashMap.newKeySet<Socket>()
    private val server = ServerSocket(0, 50, InetAddress.getLoopbackAddress())
    val url get() = "http://127.0.0.1:${server.localPort}"

    fun start() = apply {
        thread(isDaemon = true) {
            while (true) {
                val socket = try { server.accept() } catch (e: IOException) { break }
                clients.add(socket)
                thread(isDaemon = true) { serve(socket) }
            }
        }
    }

    fun stop() {
        server.close()
        clients.forEach { it.close() }
    }

    private fun serve(socket: Socket) {
        try {
            val input = DataInputStream(socket.getInputStream())
            while (true) {
                val body = ByteArray(input.readInt()).also { input.readFully(it) }
                val request = PackUtils.decode(body, RequestTCP::class.java)
                val response = if (request == null) Response(false, "Requisição inválida", null) else answer(request)
                socket.getOutputStream().write(DataPack(PackUtils.encode(response)).toByteArray())
            }
        } catch (e: IOException) {
            socket.close()
        }
    }

    private fun answer(request: RequestTCP): Response {
        val fields = request.data as? Map<*, *> ?: emptyMap<String, Any>()
        val event = RevendaAPIEvent.entries.find { it.eventId == request.event }
        val user = deviceUser[request.device]
        // The user has since signed in on another device.
        if (user != null && sessions[user] != request.device && event != RevendaAPIEvent.login) {
            return Response(false, "terminal_invalido", null)
        }
        return when (event) {
            RevendaAPIEvent.login -> {
                val login = fields["login"] as? String
                if (login == null || passwords[login] != fields["senha"]) {
                    Response(false, "Login ou senha inválidos", null)
                } else {
                    sessions[login] = request.device
                    deviceUser[request.device] = login
                    Response(true, null, AuthModel(newToken(login)))
                }
            }
            RevendaAPIEvent.getStartupInfo -> Response(true, null, StartupInfo(timeZone))
            RevendaAPIEvent.atualizarToken -> {
                val login = tokens[fields["t"]]
                if (login != null && sessions[login] == fields["i"]) {
                    tokens.remove(fields["t"])
                    Response(true, null, newToken(login))
                } else Response(true, null, "TKI")
            }
            RevendaAPIEvent.alterarSenha -> when {
                user == null -> Response(false, "Nenhuma sessão neste terminal", null)
                passwords[user] != fields["oldSenha"] -> Response(false, "Senha atual incorreta", null)
                else -> {
                    passwords[user] = fields["newSenha"] as String
                    Response(true, null, "Alterada")
                }
            }
            null -> Response(false, "Evento desconhecido: ${request.event}", null)
        }
    }

    private fun newToken(login: String) = UUID.randomUUID().toString().also { tokens[it] = login }
}
