// Stand-in for a paired Bluetooth printer, the fallback when no terminal printer is found: no
// device is here, so it prints nothing.
package com.app.revenda.printer

class BluetoothPrinter : Printer {
    override fun onDestroy() {}
}
