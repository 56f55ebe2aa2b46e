/*
 * A reply envelope with a success flag, an optional message and an optional payload.
 */
package com.app.revenda.data.remote

data class Response(val success: Boolean, val message: String?, val data: Any?)
