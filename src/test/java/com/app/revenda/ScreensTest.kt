/*
 * Drives the login, admin and main screens under Robolectric against the stub API server. Each
 * test types into fields and clicks buttons by id. It then pumps the main looper through waitFor
 * until the replies from the network threads have been posted back. Every test calls startApp, so
 * the Application reads a config that points at the loopback server.
 */
package com.app.revenda

import android.app.Activity
import android.os.Environment
import android.widget.Button
import android.widget.EditText
import android.widget.LinearLayout
import com.app.revenda.ui.login.AdminActivity
import com.app.revenda.ui.login.LoginActivity
import com.app.revenda.ui.main.MainActivity
import com.app.revenda.utils.AppConfig
import com.app.revenda.utils.AuthHelper
import com.app.revenda.utils.StartupDataHelper
import com.fasterxml.jackson.module.kotlin.jacksonObjectMapper
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowToast
import java.io.File

class ScreensTest : AppTest() {

    /**
     * requireViewById throws when the id is missing, so a changed layout fails the test at once.
     */
    private fun Activity.type(id: Int, text: String) = requireViewById<EditText>(id).setText(text)

    private fun Activity.click(id: Int) = requireViewById<Button>(id).performClick()

    @Test
    fun loginOpensTheMainScreenWhichRegistersItself() {
        startApp()
        val login = Robolectric.buildActivity(LoginActivity::class.java).setup().get()
        login.type(R.id.edLogin, "maria")
        // With the password empty, the click only shows a toast; a null next activity shows
        // nothing was launched.
        login.click(R.id.btEntrar)
        assertEquals("Informe o login e a senha", ShadowToast.getTextOfLatestToast())
        assertNull(shadowOf(login).nextStartedActivity)

        login.type(R.id.edSenha, "1234")
        login.click(R.id.btEntrar)
        // The login reply arrives off the main thread, so the test pumps the looper until the
        // activity has finished.
        waitFor { login.isFinishing }
        // The token is stored before the next screen starts.
        assertEquals(36, AuthHelper.getAuth(app)?.token?.length)
        val next = shadowOf(login).nextStartedActivity
        // Building MainActivity from the intent the login fired checks that onCreate registers it,
        // so getMainActivity returns this very instance.
        val main = Robolectric.buildActivity(MainActivity::class.java, next).setup().get()
        assertSame(main, app.getMainActivity())
    }

    @Test
    fun adminListsUrlsAndSaveImportsTheConfigAndReconnects() {
        // A fresh install has no config: Save reconnects to the service's address.
        api.apiAddress = server.url
        Robolectric.buildActivity(AdminActivity::class.java).setup().get().click(R.id.btSalvarAdmin)
        waitFor { api.client.isConnected() }

        // The config lists two URLs, so the admin list has two rows. Clicking the second row
        // copies its URL into the edit field.
        startApp(listOf(server.url, "http://127.0.0.1:2"))
        val admin = Robolectric.buildActivity(AdminActivity::class.java).setup().get()
        val urls = admin.requireViewById<LinearLayout>(R.id.llUrls)
        assertEquals(2, urls.childCount)
        urls.getChildAt(1).performClick()
        assertEquals("http://127.0.0.1:2", admin.requireViewById<EditText>(R.id.edUrl).text.toString())

        // A second stub server with no users, which Save should switch the connection to.
        val other = com.app.revenda.stubs.ApiServer("UTC", emptyMap()).start()
        val downloads = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS)
        downloads.mkdirs()
        // Save imports this file, then puts the typed URL first, so the list becomes other
        // followed by server.
        jacksonObjectMapper().writeValue(File(downloads, "config.json"), AppConfig(listOf(server.url), "TCP", 5000))
        // The URL typed in goes first in the imported list.
        admin.type(R.id.edUrl, other.url)
        admin.click(R.id.btSalvarAdmin)
        assertEquals(listOf(other.url, server.url), StartupDataHelper.loadAppConfig()?.listUrl)
        // Saving also reopens the login screen.
        assertEquals(LoginActivity::class.java.name, shadowOf(admin).nextStartedActivity.component?.className)
        waitFor { api.client.isConnected() }
        // After the import, the client reconnects to the first URL of the new list.
        assertEquals(other.url, api.client.apiAddress)
        other.stop()
    }

    @Test
    fun changePasswordShowsTheOutcome() {
        startApp()
        login()
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        // A wrong current password gets an error dialog that carries the server's message.
        main.type(R.id.edSenhaAtual, "errada")
        main.type(R.id.edNovaSenha, "4321")
        main.click(R.id.btAlterarSenha)
        waitFor { ShadowAlertDialog.getLatestAlertDialog() != null }
        val refused = shadowOf(ShadowAlertDialog.getLatestAlertDialog())
        assertEquals("Erro!", refused.title)
        assertEquals("Senha atual incorreta", refused.message)

        // Only the current password is corrected; the new password 4321 is still in its field.
        main.type(R.id.edSenhaAtual, "1234")
        main.click(R.id.btAlterarSenha)
        // Waiting for the success title, not just any dialog, skips the earlier error dialog,
        // which stays the latest one until the new dialog shows.
        waitFor { shadowOf(ShadowAlertDialog.getLatestAlertDialog()).title == "Sucesso!" }
    }
}
