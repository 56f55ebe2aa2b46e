/*
 * Collects text and image fragments through chained calls, then draws them top to bottom onto one
 * white bitmap for a ticket. text, line, dropLine, image, qrCode and barCode only add TicketItem
 * entries to printFragments. build places each entry by its alignment and dropLine, wraps text
 * that is too wide through breakTextLines and sizeCharacterBreakLine, and grows the bitmap with
 * expandBitmap as the cursor nears the bottom. image and canvas are shared state that build and
 * expandBitmap replace together, so every draw goes to the current bitmap. build clears the queue,
 * so each call renders only what was added since the previous build.
 */
package com.app.revenda

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Typeface
import android.util.Log

import com.google.zxing.qrcode.decoder.ErrorCorrectionLevel
import com.itextpdf.text.pdf.BarcodePDF417

import net.glxn.qrgen.android.QRCode

import kotlin.math.ceil
import kotlin.math.floor
import kotlin.math.max
import kotlin.math.min

class TicketBuilder {
    /**
     * Pending fragments in the order they were added; emptied at the end of build.
     */
    private var printFragments: MutableList<TicketItem> = mutableListOf()
    /**
     * Holds a 1×1 placeholder until build allocates the real bitmap; after build it holds the
     * returned result.
     */
    var image: Bitmap = Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_4444)
    /**
     * Always draws onto the current image and is replaced whenever image is replaced.
     */
    private var canvas: Canvas = Canvas(image)

    /**
     * Draws a text fragment that is too wide over several lines and returns the y of the last
     * line, or fromY if anything throws. Character width is estimated as measured width over
     * character count: a 500 px string of 50 characters gives charSize 10, so with width 381 and
     * fromX 0 the first line takes 38 characters, less the tail after the last break character.
     */
    private fun breakTextLines(
        item: TicketItemText,
        fromX: Int,
        fromY: Int,
        imgWidth: Int,
        offSet: Int,
        trailingFragment: TicketItem
    ): Int {
        var width = imgWidth
        var currY = fromY
        try {
            if (item.isLabelToAValue) {
                // A label leaves room for the fragment after it (its value) on the same line.
                width = ceil(width - (trailingFragment.width)).toInt()
            }
            // Rounding the per-character estimate up makes lines come out short rather than
            // overflow.
            var charSize = ceil(item.width / item.str.length)
            var maxChars = ((width - fromX) / charSize).toInt()
            val initialStr = item.str.substring(0, maxChars)
            // Backs off to just after the last break character so that words stay whole.
            maxChars -= sizeCharacterBreakLine(initialStr, item.breakCharacter)
            // The 30 px offset puts the baseline below the cursor, as in build.
            canvas.drawText(
                item.str.substring(0, maxChars).trimString(),
                fromX.toFloat(),
                currY.toFloat() + 30,
                item.paint
            )
            var str = item.str.substring(maxChars, item.str.length).trimString()
            while (str.isNotEmpty()) {
                // Each continuation line moves down by the fragment's own line height and starts
                // at x 0.
                currY += item.height.toInt()
                // The remainder fits on one line, so all of it is taken.
                if (str.length.toDouble() < width / charSize) {
                    maxChars = str.length
                } else {
                    maxChars = (width / charSize).toInt()
                    val lineStr = str.substring(0, maxChars)
                    maxChars -= sizeCharacterBreakLine(lineStr, item.breakCharacter)
                }
                canvas.drawText(
                    str.substring(0, maxChars).trimString(),
                    0f,
                    currY.toFloat() + 30,
                    item.paint
                )
                str = str.substring(maxChars, str.length).trimString()

                // Grows the bitmap before the next line if this one is near the bottom.
                expandBitmap(currY)
            }
            return currY
        } catch (e: Exception) {
            Log.d("TicketBuilder", "${item.str}\n${e.message}")
        }
        return fromY
    }

    /**
     * Renders the queued fragments into a new bitmap width px wide and returns it, trimmed to the
     * last cursor y plus footerSpacing.
     */
    fun build(
        width: Int = 381,
        verticalSpacing: Int = 0,
        horizontalSpacing: Int = 0,
        footerSpacing: Int = 180,
    ): Bitmap {
        // Overestimates the height: 10 fragments of 30 px with default spacing give
        // 10*(30+0+180)+5060 = 7160 px.
        var approxHeight = 0
        for (fragment in printFragments) {
            approxHeight += fragment.height.toInt() + verticalSpacing + footerSpacing
        }
        approxHeight += 5060

        image = Bitmap.createBitmap(width, approxHeight, Bitmap.Config.ARGB_4444)
        image.eraseColor(Color.WHITE)
        canvas = Canvas(image)
        var sizeXDelta = 0
        var sizeYDelta = 0
        var i = 0
        for (fragment in printFragments) {
            // i is the index of the following fragment; i - 2 is the previous one
            i += 1

            when (fragment.align) {
                TicketItemAlign.Left -> {
                    // For the first fragment, index max(0, i-2) is the fragment itself, so the i >
                    // 1 check stops it from moving down by its own height.
                    val previousDropLine = printFragments[max(0, i - 2)].dropLine
                    if (i > 1 && previousDropLine) {
                        sizeYDelta += printFragments[max(0, i - 2)].height.toInt() + verticalSpacing
                    }
                    // continue on the same line after the previous fragment unless it dropped a line
                    // or there is none
                    sizeXDelta = if (i == 1 || previousDropLine) {
                        0
                    } else {
                        printFragments[max(0, i - 2)].width.toInt() + sizeXDelta + horizontalSpacing
                    }
                }

                // Center always starts a new line below the previous fragment. The first fragment
                // is also pushed down by its own height.
                TicketItemAlign.Center -> {
                    sizeYDelta += printFragments[max(0, i - 2)].height.toInt() + verticalSpacing
                    // With width 381 and a fragment 250 wide, x = floor(131/2) = 65.
                    sizeXDelta = floor((width - fragment.width).div(2)).toInt()
                }

                TicketItemAlign.Right -> {
                    if (i > 1 && printFragments[max(0, i - 2)].dropLine) {
                        sizeYDelta += printFragments[max(0, i - 2)].height.toInt() + verticalSpacing
                    }
                    // Right-aligned fragments end flush with the right edge and share the line
                    // when the previous fragment has dropLine false.
                    sizeXDelta = width - fragment.width.toInt()
                }
            }

            if (fragment is TicketItemText) {

                // For a label, the allowed width is reduced by the width of the next fragment
                // (index i), or by the fragment's own width when it is the last one.
                if (fragment.width + sizeXDelta > ceil(
                        if (fragment.isLabelToAValue)
                            (width.toDouble() - printFragments[min(
                                printFragments.size - 1, i
                            )].width) else
                            width.toDouble()
                    ).toInt()
                ) {
                    // Dash rules are drawn as they are, not wrapped, so any overflow is clipped at
                    // the edge.
                    if(!fragment.str.startsWith("------")){

                        // The y of the last wrapped line becomes the cursor, so the next
                        // fragment's step down starts below the wrapped block.
                        sizeYDelta = breakTextLines(
                            fragment,
                            sizeXDelta,
                            sizeYDelta,
                            width,
                            verticalSpacing,
                            printFragments[min(printFragments.size - 1, i)]
                        )
                    }else{
                        canvas.drawText(
                            fragment.str,
                            sizeXDelta.toFloat(),
                            sizeYDelta.toFloat() + 30,
                            fragment.paint
                        )
                    }
                } else
                    canvas.drawText(
                    fragment.str,
                    sizeXDelta.toFloat(),
                    sizeYDelta.toFloat() + 30,
                    fragment.paint
                )

            } else if (fragment is TicketItemImage) {
                // An image's top edge sits at the cursor, while text is drawn with its baseline 30
                // px lower.
                canvas.drawBitmap(fragment.image, sizeXDelta.toFloat(), sizeYDelta.toFloat(), Paint())
            }

            // Makes sure there is room below before the next fragment is drawn.
            expandBitmap(sizeYDelta)
        }
        Log.d("Imagem", "height:${image.height} $sizeYDelta")
        // Setting height reconfigures the existing bitmap to the used height without reallocating
        // it.
        image.height = sizeYDelta + footerSpacing

        // Resets the queue so that the builder can assemble another ticket.
        printFragments = mutableListOf()
        return image
    }

    /**
     * Returns how many trailing characters come after the last breakChar, or after the last '.' if
     * there is none, and 0 if neither is found. For "pay the bill" with " ", the last space is at
     * 7, so it returns 12-8 = 4 and "bill" moves down. Strings shorter than two characters skip
     * the loop and return 0.
     */
    private fun sizeCharacterBreakLine(str: String, breakChar: String): Int {
        var indexRegister = 0
        var sizeCharacterBreakLine = 0
        for (i in 1 until (str.length)) {
            val index = str.lastIndexOf(breakChar)
            indexRegister = when (index) {
                -1 -> {
                    val pointIndex = str.lastIndexOf(".")
                    when (pointIndex) {
                        -1 -> str.length
                        else -> pointIndex + 1
                    }
                }
                else -> index + 1
            }
            sizeCharacterBreakLine = str.length - indexRegister
        }
        return sizeCharacterBreakLine
    }

    private fun String.trimString(): String {
        return this.trim()
    }

    /**
     * Encodes str as a PDF417 symbol, scales its module grid to width × height by
     * nearest-neighbour sampling, and adds the result as a centered image. With 250 px and 30 code
     * rows, pixel row 100 reads code row 100*30/250 = 12.
     */
    fun barCode(str: String, width: Int = 250, height: Int = 250): TicketBuilder {

        val pdf417 = BarcodePDF417()
        pdf417.setText(str)
        pdf417.paintCode()
        // Each row of outBits holds bitColumns bits, most significant first, padded to a byte.
        val rowBytes = (pdf417.bitColumns + 7) / 8
        val barCode = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888)
        for (y in 0 until height) {
            val row = y * pdf417.codeRows / height
            for (x in 0 until width) {
                val column = x * pdf417.bitColumns / width
                // column/8 picks the byte and 0x80 shr (column % 8) picks the bit within it, so
                // column 10 tests mask 0x20 of byte 1 in the row.
                val bit = pdf417.outBits[row * rowBytes + column / 8].toInt() and (0x80 shr (column % 8))
                barCode.setPixel(x, y, if (bit != 0) Color.BLACK else Color.WHITE)
            }
        }
        image(barCode)
        return this
    }

    /**
     * Adds n blank text lines at the default size; zero or a negative n adds nothing.
     */
    fun dropLine(n: Int): TicketBuilder {
        if (n < 0) return this
        for (a in 0 until n) {
            text("")
        }
        return this
    }

    /**
     * When y is within 1000 px of the bottom, copies image into a bitmap 5000 px taller and points
     * canvas at the copy. For example, a 7160 px image grows to 12160 once y reaches 6160. A
     * failed allocation is logged and the old bitmap is kept.
     */
    fun expandBitmap(y: Int) {
        if (y >= image.height - 1000) {
            try {
                val expImage = Bitmap.createBitmap(
                    image.width,
                    image.height + 5000,
                    Bitmap.Config.ARGB_4444
                )
                expImage.eraseColor(Color.WHITE)
                val expImageCanvas = Canvas(expImage)
                expImageCanvas.drawBitmap(image, 0f, 0f, Paint())
                canvas = expImageCanvas
                image = expImage
            } catch (e: Exception) {
                Log.d("Image", e.message.toString())
            }
        }
    }

    fun image(img: Bitmap, align: TicketItemAlign = TicketItemAlign.Center, dropLine: Boolean = true): TicketBuilder {
        // The fragment size is taken straight from the bitmap's pixel size.
        val item = TicketItemImage(img, img.height.toDouble(), img.width.toDouble(), align, dropLine)
        printFragments.add(item)
        return this
    }

    fun line(): TicketBuilder {
        // Draws a rule of 46 dashes at 32 px; build draws strings that start with six dashes
        // without wrapping them.
        text("----------------------------------------------", fontSize = 32f)
        return this
    }

    /**
     * Renders str as a QR bitmap of the given pixel size with error correction level Q and adds it
     * as a centered image.
     */
    fun qrCode(str: String, width: Int = 250, height: Int = 250): TicketBuilder {
        val qrCode: Bitmap = QRCode.from(str)
            .withSize(width, height)
            .withErrorCorrection(ErrorCorrectionLevel.Q)
            .bitmap()
        image(qrCode)
        return this
    }

    /**
     * Adds one fragment per newline-separated line. Each gets its own Paint and a measured width,
     * plus a height of descent minus ascent rounded up; all lines share the same alignment,
     * dropLine, label flag and break character.
     */
    fun text(
        str: String,
        typeface: Typeface = Typeface.DEFAULT,
        align: TicketItemAlign = TicketItemAlign.Left,
        fontSize: Float = 25F,
        dropLine: Boolean = true,
        isLabel: Boolean = false,
        breakLineCharacter: String = " ",
    ): TicketBuilder {
        // Splitting "" gives one empty string, so text("") adds one blank line, which dropLine
        // relies on.
        for (line in str.split("\n")) {
            val paint = Paint()
            paint.typeface = typeface
            paint.textSize = fontSize
            val height = ceil(paint.descent().toDouble() - paint.ascent())
            val width = ceil(paint.measureText(line).toDouble())
            val item = TicketItemText(height, width, align, line, dropLine, paint, isLabel, breakLineCharacter)
            printFragments.add(item)
        }
        return this
    }


}
