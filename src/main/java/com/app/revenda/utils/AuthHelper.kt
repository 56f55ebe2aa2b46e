/*
 * Keeps the session token in private preferences named auth; when no token is stored, getAuth
 * returns null.
 */
package com.app.revenda.utils

import android.content.Context
import com.app.revenda.data.remote.AuthModel

object AuthHelper {
    private const val PREFS = "auth"
    private const val TOKEN = "token"

    fun getAuth(context: Context): AuthModel? {
        val token = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getString(TOKEN, null)
        return token?.let { AuthModel(it) }
    }

    // A null auth clears the stored one.
    fun setAuth(context: Context, auth: AuthModel?) {
        // A null token removes the key, and apply writes to disk in the background.
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().putString(TOKEN, auth?.token).apply()
    }
}
