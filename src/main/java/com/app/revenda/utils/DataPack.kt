package com.app.revenda.utils

import java.nio.ByteBuffer

/**
 * Um pacote TCP: 4 bytes com o tamanho (big-endian) seguidos do conteúdo.
 */
class DataPack(var data: ByteArray = ByteArray(0)) {

    // True once the buffer holds a whole frame; data is then its payload.
    fun assign(buffer: ByteBuffer): Boolean {
        if (buffer.remaining() < 4) return false
        val size = buffer.getInt()
        if (size < 0 || buffer.remaining() < size) return false
        data = ByteArray(size)
        buffer.get(data)
        return true
    }

    fun toByteArray(): ByteArray {
        return ByteBuffer.allocate(4 + data.size).putInt(data.size).put(data).array()
    }
}
