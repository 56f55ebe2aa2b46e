package com.app.revenda.printer

import android.content.Context
import android.content.pm.PackageManager

interface Printer {
    // Releases the printer when the app terminates.
    fun onDestroy()
}

// True when the maker's print service is installed on this device.
internal fun Context.hasPrintService(servicePackage: String): Boolean {
    return try {
        packageManager.getPackageInfo(servicePackage, 0)
        true
    } catch (e: PackageManager.NameNotFoundException) {
        false
    }
}
