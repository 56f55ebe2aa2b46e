/*
 * Declares the contract of a remote API client. It holds the address, timeout and auth it works
 * with, plus callbacks for connect, disconnect, connection error and the other-device event. It
 * sends RevendaAPIEvent requests whose results come back as ApiResult, typed by a Class or a
 * TypeReference, either by suspending or through a callback. connect takes the address to reach,
 * and close ends the connection.
 */
package com.app.revenda.data.remote

import android.content.Context
import com.fasterxml.jackson.core.type.TypeReference

interface ApiInterface {
    var context: Context
    var apiAddress: String
    var timeOut: Int
    var auth: AuthModel?

    var onConnect: ((String) -> Unit)?
    var onDisconnect: (() -> Unit)?
    var onConnectError: (() -> Unit)?
    var onOtherDeviceConection: (() -> Unit)?

    suspend fun <T> sendEvent(event: RevendaAPIEvent, data: Any?, type: Class<T>): ApiResult<T>

    fun <T> sendEvent(
        event: RevendaAPIEvent,
        data: Any?,
        typeReference: TypeReference<T>,
        onResult: (ApiResult<T>) -> Unit
    )

    fun <T> sendEvent(event: RevendaAPIEvent, fields: Any?, type: Class<T>, onResult: (ApiResult<T>) -> Unit)

    fun sendEvent(event: RevendaAPIEvent, data: Any?, onResult: (ApiResult<Any>) -> Unit)

    fun <T> writeDataDirect(event: RevendaAPIEvent, data: Any?, type: Class<T>, onResult: (ApiResult<T>) -> Unit)

    fun connect(apiAddress: String)

    fun close()
}
