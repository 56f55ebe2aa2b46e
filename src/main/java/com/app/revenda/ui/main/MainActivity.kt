/*
 * The main screen registers itself with the Application, shows AboutFragment in the content area,
 * and on logout clears the stored auth and returns to login.
 */
package com.app.revenda.ui.main

import android.content.Intent
import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import com.app.revenda.RevendaApplication
import com.app.revenda.ui.about.AboutFragment
import com.app.revenda.ui.login.LoginActivity
import com.app.revenda.utils.AuthHelper

class MainActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The Application logs this screen out when the session opens on another device.
        (application as RevendaApplication).setMainActivity(this)
        // A restored instance gets its fragment back from saved state, so adding it again would
        // stack a second AboutFragment.
        if (savedInstanceState == null) {
            supportFragmentManager.beginTransaction()
                .replace(android.R.id.content, AboutFragment())
                .commit()
        }
    }

    fun logout() {
        // Clears the token before LoginActivity starts, so the next screen finds no session.
        AuthHelper.setAuth(this, null)
        startActivity(Intent(this, LoginActivity::class.java))
        finish()
    }
}
