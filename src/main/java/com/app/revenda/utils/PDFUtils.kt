package com.app.revenda.utils

import com.itextpdf.text.Document
import com.itextpdf.text.DocumentException
import com.itextpdf.text.Image
import com.itextpdf.text.Rectangle
import com.itextpdf.text.pdf.PdfWriter

import java.io.File
import java.io.FileOutputStream
import java.io.IOException

class PDFUtils {
    companion object {
        @Throws(DocumentException::class, IOException::class)
        fun imageToPDF(filePath: File?, fileName: String) {

            val image = Image.getInstance("$filePath/$fileName.jpg")

            //The below code is to scale the doc size according to the size of the image.
            val pageSize = Rectangle(image.width + 20, image.height + 20, 0f, 0f)
            val document = Document(pageSize, 5f, 5f, 5f, 5f)
            PdfWriter.getInstance(document, FileOutputStream("$filePath/$fileName.pdf"))

            document.open()

            document.newPage()

            image.setAbsolutePosition(10f, 10f)
            image.scaleToFit(image.width, image.height)

            //Image in inserted at the given position
            document.add(image)
            document.close()
        }
    }
}
