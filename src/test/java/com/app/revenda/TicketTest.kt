/*
 * Robolectric tests for TicketBuilder: they render tickets to Bitmaps and measure height and
 * dark-pixel counts. They also check that PDFUtils turns a saved JPEG into a one-page PDF with a
 * margin, and that app.defaultPrinter picks its printer from the faked manufacturer and installed
 * packages.
 */
package com.app.revenda

import android.content.pm.PackageInfo
import android.graphics.Bitmap
import android.graphics.Color
import com.app.revenda.printer.BluetoothPrinter
import com.app.revenda.printer.NewLandPrinter
import com.app.revenda.printer.Printer
import com.app.revenda.printer.SunmiPrinter
import com.app.revenda.printer.VerifonePrinter
import com.app.revenda.utils.PDFUtils
import com.itextpdf.text.pdf.PdfReader
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowBuild
import java.nio.file.Files

@RunWith(RobolectricTestRunner::class)
class TicketTest {
    /**
     * This is a getter, so each access reads the current Robolectric application.
     */
    private val app get() = RuntimeEnvironment.getApplication() as RevendaApplication

    /**
     * Fixed content surrounds one caller text and one block that the code lambda adds, so tickets
     * differ only in those two parts.
     */
    private fun ticket(text: String, code: TicketBuilder.() -> TicketBuilder) = TicketBuilder()
        .text("Esquerda")
        .text("Centro", align = TicketItemAlign.Center)
        .text("Direita", align = TicketItemAlign.Right)
        .text(text)
        .line()
        .code()
        .dropLine(1)
        .text("Fim")
        .build()

    /**
     * A pixel whose red channel is below 128 counts as dark, which is enough for black-on-white
     * renders.
     */
    private fun Bitmap.darkPixels(): Int {
        var dark = 0
        for (y in 0 until height) for (x in 0 until width) if (Color.red(getPixel(x, y)) < 128) dark++
        return dark
    }

    @Test
    fun ticketWrapsTextAndDrawsTheCodes() {
        // The white image takes up space but adds no dark pixels, so plain is the baseline for the
        // code comparisons.
        val blank = Bitmap.createBitmap(250, 250, Bitmap.Config.ARGB_8888).apply { eraseColor(Color.WHITE) }
        val plain = ticket("Curto") { image(blank) }
        val wrapped = ticket("Um texto longo demais para uma linha só do bilhete ".repeat(3)) { image(blank) }
        // The long text, repeated three times, must wrap onto extra lines that add more than 40 px
        // of height.
        assertTrue(wrapped.height > plain.height + 40)
        // The QR code or barcode replaces the blank image, so 10000 more dark pixels than plain
        // can only come from the code.
        assertTrue(ticket("Curto") { qrCode("https://revenda.example/b/123") }.darkPixels() > plain.darkPixels() + 10000)
        assertTrue(ticket("Curto") { barCode("0123456789") }.darkPixels() > plain.darkPixels() + 10000)
        // A first fragment that keeps its line starts at the left edge, not after itself.
        val sameLine = TicketBuilder().text("Mesa", dropLine = false).text(" 12").build()
        // Finds a dark pixel in the 10×40 px top-left corner, where the first fragment starts.
        assertTrue((0 until 40).any { y -> (0 until 10).any { x -> Color.red(sameLine.getPixel(x, y)) < 128 } })
    }

    @Test
    fun ticketImageBecomesAPdfPage() {
        val dir = Files.createTempDirectory("ticket").toFile()
        val image = ticket("Curto") { qrCode("123") }
        dir.resolve("bilhete.jpg").outputStream().use { image.compress(Bitmap.CompressFormat.JPEG, 90, it) }
        // imageToPDF reads bilhete.jpg from dir by base name and writes bilhete.pdf beside it.
        PDFUtils.imageToPDF(dir, "bilhete")
        val pdf = PdfReader(dir.resolve("bilhete.pdf").path)
        assertEquals(1, pdf.numberOfPages)
        // The page is 20 points larger than the image in each dimension.
        assertEquals(image.width + 20f, pdf.getPageSize(1).width)
        assertEquals(image.height + 20f, pdf.getPageSize(1).height)
    }

    private fun printerOn(maker: String): Printer {
        // The manufacturer is set before defaultPrinter is read, so the printer choice sees the
        // faked value.
        ShadowBuild.setManufacturer(maker)
        return app.defaultPrinter
    }

    @Test
    fun newlandDeviceGetsItsPrinter() = assertTrue(printerOn("Newland") is NewLandPrinter)

    @Test
    fun verifoneDeviceGetsItsPrinter() = assertTrue(printerOn("VERIFONE") is VerifonePrinter)

    @Test
    fun sunmiPrinterWhenItsServiceIsInstalled() {
        // Without this package the SUNMI manufacturer alone is not checked here.
        shadowOf(app.packageManager).installPackage(PackageInfo().apply { packageName = "woyou.aidlservice.jiuiv5" })
        assertTrue(printerOn("SUNMI") is SunmiPrinter)
    }

    @Test
    fun bluetoothPrinterOtherwise() = assertTrue(printerOn("Samsung") is BluetoothPrinter)
}
