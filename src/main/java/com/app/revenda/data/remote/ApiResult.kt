/*
 * Carries one API call's outcome: the typed data, or an Error when the call failed.
 */
package com.app.revenda.data.remote

data class ApiResult<T>(val data: T?, val error: Error?)
