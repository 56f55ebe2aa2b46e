// Stand-in for the Sunmi terminal's printer: the maker's SDK and the device are not here. The
// probe is real: it looks for Sunmi's print service on the device.
package com.app.revenda.printer

import android.content.Context

class SunmiPrinter(private val context: Context) : Printer {
    fun isConnected(): Boolean = context.hasPrintService("woyou.aidlservice.jiuiv5")

    override fun onDestroy() {}
}
