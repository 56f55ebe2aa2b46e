/*
 * Tests the app's TCP API client against the loopback server started by startApp. Suspending calls
 * are awaited with await, and callback calls store their result in a local that waitFor polls
 * until it is set. The tests cover single and concurrent requests on one connection, the toasts
 * and error counter around connect and close, and failover across unreachable URLs. They also
 * cover the logout when another device takes the session, the token refresh after a reconnect, and
 * how DataPack rebuilds a frame that arrives in pieces.
 */
package com.app.revenda

import com.app.revenda.data.remote.ApiResult
import com.app.revenda.data.remote.AuthModel
import com.app.revenda.data.remote.RevendaAPIEvent
import com.app.revenda.ui.login.LoginActivity
import com.app.revenda.ui.main.MainActivity
import com.app.revenda.utils.AuthHelper
import com.app.revenda.utils.DataPack
import com.app.revenda.utils.DeviceUtils
import com.app.revenda.utils.StartupInfo
import com.fasterxml.jackson.core.type.TypeReference
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import kotlinx.coroutines.async
import kotlinx.coroutines.coroutineScope
import java.net.ServerSocket
import java.nio.ByteBuffer

class TcpServiceTest : AppTest() {

    @Test
    fun requestsAndRepliesOverTcp() {
        startApp()
        // The class argument makes the reply decode into StartupInfo, so the time zone the server
        // reports shows up as a typed field.
        val info = await { api.sendEvent(RevendaAPIEvent.getStartupInfo, null, StartupInfo::class.java) }
        assertEquals("America/Manaus", info.data?.timeZone)
        // Two requests at once on the same connection each get their own reply.
        val (both, signedIn) = await {
            // coroutineScope returns only after both async calls finish, so the pair holds one
            // reply for each request and neither is dropped.
            coroutineScope {
                val startup = async { api.sendEvent(RevendaAPIEvent.getStartupInfo, null, StartupInfo::class.java) }
                val login = async { api.sendEvent(RevendaAPIEvent.login, mapOf("login" to "maria", "senha" to "1234"), AuthModel::class.java) }
                startup.await() to login.await()
            }
        }
        assertEquals("America/Manaus", both.data?.timeZone)
        // The server makes tokens with UUID.randomUUID().toString(), which is 36 characters: 32
        // hex digits plus 4 hyphens.
        assertEquals(36, signedIn.data?.token?.length)

        var auth: ApiResult<AuthModel>? = null
        // This callback overload returns at once; waitFor keeps polling until the callback has
        // assigned auth.
        api.sendEvent(RevendaAPIEvent.login, mapOf("login" to "maria", "senha" to "1234"), AuthModel::class.java) { auth = it }
        waitFor { auth != null }
        assertTrue(auth!!.data!!.token!!.isNotEmpty())

        var map: ApiResult<Map<String, String>>? = null
        // With a TypeReference the same reply decodes into a plain map, so the StartupInfo field
        // appears under the key "timeZone".
        api.sendEvent(RevendaAPIEvent.getStartupInfo, null, object : TypeReference<Map<String, String>>() {}) { map = it }
        waitFor { map != null }
        assertEquals("America/Manaus", map!!.data!!["timeZone"])

        var direct: ApiResult<Any>? = null
        api.writeDataDirect(RevendaAPIEvent.getStartupInfo, null, Any::class.java) { direct = it }
        waitFor { direct != null }
        assertNull(direct!!.error)

        var refused: ApiResult<Any>? = null
        // No result class is given, and only the server's error text is checked, which the client
        // passes on as error.message.
        api.sendEvent(RevendaAPIEvent.login, mapOf("login" to "maria", "senha" to "errada")) { refused = it }
        waitFor { refused != null }
        assertEquals("Login ou senha inválidos", refused!!.error?.message)
    }

    @Test
    fun connectedAndClosedToastsResetTheErrorCount() {
        startApp()
        // A nonzero start value lets the test show that a successful connect resets the counter to
        // 0.
        app.counterError = 2
        api.connect(server.url)
        waitFor { ShadowToast.getTextOfLatestToast() == "Conectado com sucesso #0" }
        assertEquals(0, app.counterError)
        api.close()
        waitFor { ShadowToast.getTextOfLatestToast() == "Conexão fechada #0" }
    }

    @Test
    fun connectErrorsFailOverToTheNextUrlAndWrap() {
        // ServerSocket(0) binds a free port and use closes it at once, so each URL names a
        // loopback port with nothing listening and every connect fails.
        val dead = List(2) { ServerSocket(0).use { "http://127.0.0.1:${it.localPort}" } }
        startApp(dead)
        for (attempt in 1..9) {
            val toasts = ShadowToast.shownToastCount()
            api.connect(api.apiAddress)
            // Waiting for a new toast and for isConnecting to clear keeps the next connect from
            // starting while the last attempt is still running.
            waitFor { ShadowToast.shownToastCount() > toasts && !api.client.isConnecting }
            // After five failures the client has moved to the second URL; after nine, indexUrl is
            // back at 0, so the list wraps around.
            if (attempt == 5) assertEquals(dead[1], api.apiAddress)
        }
        assertEquals(0, app.indexUrl)
        assertEquals(dead[0], api.apiAddress)
        assertEquals("Erro ao conectar ao servidor", ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun terminalInvalidoClearsTheTerminalAndLogsOut() {
        startApp()
        // The activity is built so the test can later see it finishing and read which activity it
        // started next.
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        login()
        // The same user signs in on another device.
        DeviceUtils.androidId = "OUTRO"
        // The server ties a session to the device of the latest login, so this login moves the
        // user's session to OUTRO.
        login()
        DeviceUtils.androidId = ""

        // With the session now held by OUTRO, any request other than login is refused with
        // terminal_invalido.
        val result = await { api.sendEvent(RevendaAPIEvent.getStartupInfo, null, StartupInfo::class.java) }
        assertEquals("terminal_invalido", result.error?.message)
        waitFor { main.isFinishing }
        assertNull(AuthHelper.getAuth(app))
        assertEquals("Sessão aberta em outro dispositivo", ShadowToast.getTextOfLatestToast())
        assertEquals(LoginActivity::class.java.name, shadowOf(main).nextStartedActivity.component?.className)
    }

    @Test
    fun tokenRefreshOnConnectReplacesTheTokenOrLogsOut() {
        // The same reconnect steps run twice below: once with a valid token and once with a token
        // the server never issued.
        startApp(protocol = "SOCKET")
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val token = login()!!.token
        api.close()
        api.connect(server.url)
        // The reconnect alone makes the app request a new token, so the test waits until the
        // stored token differs from the login token.
        waitFor { AuthHelper.getAuth(app)?.token != token }
        // One refresh a connection: the refresh's own onConnect starts no other.
        val refreshed = AuthHelper.getAuth(app)?.token
        // This gives any second refresh 2.5 s to happen; it would replace the token again and fail
        // the next assertion.
        val settle = System.currentTimeMillis() + 2500
        waitFor { System.currentTimeMillis() > settle }
        assertEquals(refreshed, AuthHelper.getAuth(app)?.token)

        // The server's atualizarToken finds no login for "vencido" and answers "TKI", and the app
        // then logs out with the same toast as terminal_invalido.
        AuthHelper.setAuth(app, AuthModel("vencido"))
        api.close()
        api.connect(server.url)
        waitFor { main.isFinishing }
        assertEquals("Sessão aberta em outro dispositivo", ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun dataPackAssemblesASplitFrame() {
        // "olá" is 4 bytes in UTF-8 because á takes two bytes, and DataPack wraps those bytes in a
        // frame.
        val frame = DataPack("olá".toByteArray()).toByteArray()
        // assign reports false while the buffer holds only part of a frame: here only the first 3
        // bytes, then everything but the last body byte.
        assertFalse(DataPack().assign(ByteBuffer.wrap(frame, 0, 3)))
        assertFalse(DataPack().assign(ByteBuffer.wrap(frame, 0, frame.size - 1)))
        val pack = DataPack()
        assertTrue(pack.assign(ByteBuffer.wrap(frame)))
        assertArrayEquals("olá".toByteArray(), pack.data)
    }
}
