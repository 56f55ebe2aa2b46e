/*
 * Holds the session token that AuthHelper keeps in preferences; a null token means no session.
 */
package com.app.revenda.data.remote

data class AuthModel(var token: String?)
