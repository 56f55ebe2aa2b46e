// Replacement for the QRGen library's Android QRCode, which no registry here serves: the members
// that TicketBuilder calls, with zxing doing the encoding and the matrix drawn into a Bitmap.
package net.glxn.qrgen.android

import android.graphics.Bitmap
import android.graphics.Color
import com.google.zxing.BarcodeFormat
import com.google.zxing.EncodeHintType
import com.google.zxing.qrcode.QRCodeWriter
import com.google.zxing.qrcode.decoder.ErrorCorrectionLevel

class QRCode private constructor(private val text: String) {
    private var width = 125
    private var height = 125
    private var errorCorrection = ErrorCorrectionLevel.L

    companion object {
        fun from(text: String) = QRCode(text)
    }

    fun withSize(width: Int, height: Int) = apply {
        this.width = width
        this.height = height
    }

    fun withErrorCorrection(level: ErrorCorrectionLevel) = apply { errorCorrection = level }

    fun bitmap(): Bitmap {
        val hints = mapOf(EncodeHintType.ERROR_CORRECTION to errorCorrection)
        val matrix = QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, width, height, hints)
        val pixels = IntArray(matrix.width * matrix.height) {
            if (matrix[it % matrix.width, it / matrix.width]) Color.BLACK else Color.WHITE
        }
        return Bitmap.createBitmap(pixels, matrix.width, matrix.height, Bitmap.Config.ARGB_8888)
    }
}
