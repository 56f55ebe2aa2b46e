/*
 * A request envelope that pairs an event's numeric id with a device string and its payload.
 */
package com.app.revenda.data.remote

data class RequestTCP(val event: Int, val device: String, val data: Any?)
