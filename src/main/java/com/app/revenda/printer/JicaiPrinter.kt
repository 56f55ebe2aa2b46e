// Stand-in for the Jicai terminal's printer: the maker's SDK and the device are not here. The
// probe is real: it looks for Jicai's print service on the device.
package com.app.revenda.printer

import android.content.Context

class JicaiPrinter(private val context: Context) : Printer {
    fun isConnected(): Boolean = context.hasPrintService("com.jicai.printservice")

    override fun onDestroy() {}
}
