// Stand-in for the Verifone terminal's built-in printer: its maker's SDK and the device are not
// here, so it holds the context and prints nothing.
package com.app.revenda.printer

import android.content.Context

class VerifonePrinter(private val context: Context) : Printer {
    override fun onDestroy() {}
}
