package com.app.revenda.utils

import android.content.Context
import java.io.File

object SaveInfoHelper {
    fun writeSerial(context: Context, serial: String) {
        File(context.filesDir, DeviceUtils.fileNameDeviceId).writeText(serial)
        // getDeviceId keeps the id it found; clearing it makes the next call read this serial.
        DeviceUtils.androidId = ""
    }
}
