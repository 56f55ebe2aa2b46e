/*
 * Converts values with one Jackson mapper that writes MessagePack and knows Kotlin classes. encode
 * turns a value into bytes, decode reads bytes back into a class, and mapTo converts an already
 * decoded value, such as a map, into a typed object. decode returns null on any exception, while
 * mapTo returns null only on IllegalArgumentException.
 */
package com.app.revenda.utils

import com.fasterxml.jackson.core.type.TypeReference
import com.fasterxml.jackson.databind.ObjectMapper
import com.fasterxml.jackson.module.kotlin.registerKotlinModule
import org.msgpack.jackson.dataformat.MessagePackFactory

object PackUtils {
    val mapper: ObjectMapper = ObjectMapper(MessagePackFactory()).registerKotlinModule()

    fun encode(value: Any?): ByteArray = mapper.writeValueAsBytes(value)

    fun <T> decode(bytes: ByteArray, type: Class<T>): T? {
        return try {
            mapper.readValue(bytes, type)
        } catch (e: Exception) {
            null
        }
    }
}

fun <T> Any.mapTo(type: Class<T>): T? {
    return try {
        PackUtils.mapper.convertValue(this, type)
    } catch (e: IllegalArgumentException) {
        null
    }
}

fun <T> Any.mapTo(typeReference: TypeReference<T>): T? {
    return try {
        PackUtils.mapper.convertValue(this, typeReference)
    } catch (e: IllegalArgumentException) {
        null
    }
}
