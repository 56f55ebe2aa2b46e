/*
 * Signs a user in. The enter button checks the login and password fields and sends a login event
 * through the application's default API. On a reply carrying data, it stores the token and
 * replaces itself with the main screen. The admin button opens the admin screen.
 */
package com.app.revenda.ui.login

import android.app.AlertDialog
import android.content.Intent
import android.os.Bundle
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import com.app.revenda.R
import com.app.revenda.RevendaApplication
import com.app.revenda.data.remote.AuthModel
import com.app.revenda.data.remote.RevendaAPIEvent
import com.app.revenda.databinding.ActivityLoginBinding
import com.app.revenda.ui.main.MainActivity
import com.app.revenda.utils.AuthHelper

class LoginActivity : AppCompatActivity() {

    private lateinit var binding: ActivityLoginBinding

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivityLoginBinding.inflate(layoutInflater)
        setContentView(binding.root)

        binding.btEntrar.setOnClickListener { login() }
        binding.btAdmin.setOnClickListener {
            startActivity(Intent(this, AdminActivity::class.java))
        }
    }

    private fun login() {
        // The login is trimmed but the password is not, so spaces in a password count and a blank
        // login is rejected.
        val login = binding.edLogin.text.toString().trim()
        val senha = binding.edSenha.text.toString()
        // If either field is empty, only a toast is shown and nothing is sent or started.
        if (login.isEmpty() || senha.isEmpty()) {
            Toast.makeText(this, R.string.preencha_login_senha, Toast.LENGTH_LONG).show()
            return
        }
        // The button stays disabled until the callback runs, which re-enables it on every outcome,
        // so a pending login cannot be sent twice.
        binding.btEntrar.isEnabled = false
        val api = (application as RevendaApplication).getDefaultApi(this)
        api.sendEvent(RevendaAPIEvent.login, mapOf("login" to login, "senha" to senha), AuthModel::class.java) { res ->
            binding.btEntrar.isEnabled = true
            // A reply with no data also counts as a failure; when there is no error either, the
            // dialog says Indefinido.
            if (res.error != null || res.data == null) {
                AlertDialog.Builder(this)
                    .setTitle("Erro!")
                    .setMessage(res.error?.message ?: "Indefinido")
                    .setPositiveButton(android.R.string.ok, null)
                    .show()
            } else {
                AuthHelper.setAuth(this, res.data)
                startActivity(Intent(this, MainActivity::class.java))
                // Finishing removes the login screen from the back stack, so pressing back on the
                // main screen does not return to it.
                finish()
            }
        }
    }
}
