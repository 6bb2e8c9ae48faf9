/*
 * Tests the insurance form: its two collapsible sections, and the ordered checks that run before a
 * PDF is generated and opened. ShadowPdfDocument, installed through @Config, replaces
 * PdfDocument's rendering. startPage hands the app a Canvas over a fresh bitmap, and writeTo turns
 * the collected bitmaps into a minimal PDF with one JPEG image per page. The form is launched with
 * an orderNumber extra, which the header must show. The PDF test captures a signature through a
 * real SignatureActivity, fills the fields one check at a time, forces a write failure, and then
 * inspects the ACTION_VIEW intent and the written file.
 */
package com.brimenix.activities

import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.pdf.PdfDocument
import android.os.Environment
import android.widget.EditText
import android.widget.ImageView
import com.brimenix.R
import com.brimenix.TestSupport
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.util.ReflectionHelpers
import org.robolectric.util.ReflectionHelpers.ClassParameter
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.OutputStream

/**
 * Robolectric has no PDF renderer (PdfDocument's natives create no document, so startPage throws
 * "document is closed!"). This shadow stands in for it: each page is drawn on a bitmap and written
 * as one JPEG image per page of a plain PDF file.
 */
@Implements(PdfDocument::class)
class ShadowPdfDocument {
    /**
     * One bitmap per startPage call, in call order; writeTo emits pages in this order. finishPage
     * and close do nothing, so the bitmaps stay until the shadow instance is dropped.
     */
    private val pages = ArrayList<Bitmap>()

    @Implementation
    fun startPage(info: PdfDocument.PageInfo): PdfDocument.Page {
        val bitmap = Bitmap.createBitmap(info.pageWidth, info.pageHeight, Bitmap.Config.ARGB_8888)
        pages += bitmap
        // The Page is built through reflection around a Canvas drawing into the new bitmap, so
        // whatever the app draws on page.canvas lands in that bitmap.
        return ReflectionHelpers.callConstructor(PdfDocument.Page::class.java,
            ClassParameter.from(Canvas::class.java, Canvas(bitmap)), ClassParameter.from(PdfDocument.PageInfo::class.java, info))
    }

    @Implementation
    fun finishPage(page: PdfDocument.Page) {
    }

    @Implementation
    fun writeTo(out: OutputStream) {
        val pdf = ByteArrayOutputStream()
        val offsets = ArrayList<Int>()
        // obj() records the byte offset where each object starts for the xref table. It numbers
        // objects 1, 2, 3… in call order, because the number is the offset count after adding. It
        // wraps optional bytes in stream/endstream.
        fun obj(head: String, stream: ByteArray? = null) {
            offsets += pdf.size()
            pdf.write("${offsets.size} 0 obj\n$head\n".toByteArray())
            if (stream != null) { pdf.write("stream\n".toByteArray()); pdf.write(stream); pdf.write("\nendstream\n".toByteArray()) }
            pdf.write("endobj\n".toByteArray())
        }
        pdf.write("%PDF-1.4\n".toByteArray())
        // Object 1 must be the catalog and object 2 the page tree, since later objects refer to "2
        // 0 R" and the trailer to "1 0 R".
        obj("<< /Type /Catalog /Pages 2 0 R >>")
        // Each page takes three objects starting at 3: the page at 3+3i, its content at 4+3i and
        // its image at 5+3i. With two pages, Kids is [3 0 R 6 0 R] and the second page uses
        // objects 6, 7 and 8. The loop below must call obj() in exactly this order.
        obj("<< /Type /Pages /Kids [${pages.indices.joinToString(" ") { "${3 + it * 3} 0 R" }}] /Count ${pages.size} >>")
        for ((i, b) in pages.withIndex()) {
            val n = 3 + i * 3
            val jpeg = ByteArrayOutputStream().also { b.compress(Bitmap.CompressFormat.JPEG, 90, it) }.toByteArray()
            // The cm matrix scales the image's unit square to the full page size, so the JPEG
            // covers the whole MediaBox.
            val draw = "q ${b.width} 0 0 ${b.height} 0 0 cm /Im0 Do Q".toByteArray()
            obj("<< /Type /Page /Parent 2 0 R /MediaBox [0 0 ${b.width} ${b.height}] /Resources << /XObject << /Im0 ${n + 2} 0 R >> >> /Contents ${n + 1} 0 R >>")
            obj("<< /Length ${draw.size} >>", draw)
            // The JPEG bytes are embedded as-is under DCTDecode; Length is their exact byte count.
            obj("<< /Type /XObject /Subtype /Image /Width ${b.width} /Height ${b.height} /ColorSpace /DeviceRGB /BitsPerComponent 8 /Filter /DCTDecode /Length ${jpeg.size} >>", jpeg)
        }
        // The xref starts here, and startxref points back to it. Entry 0 is the fixed free-list
        // head, so Size is object count plus one: one page gives five objects and Size 6.
        val xref = pdf.size()
        pdf.write("xref\n0 ${offsets.size + 1}\n0000000000 65535 f \n".toByteArray())
        offsets.forEach { pdf.write(String.format("%010d 00000 n \n", it).toByteArray()) }
        pdf.write("trailer\n<< /Size ${offsets.size + 1} /Root 1 0 R >>\nstartxref\n$xref\n%%EOF\n".toByteArray())
        // The whole file is built in memory and written to the stream in one call.
        out.write(pdf.toByteArray())
    }

    @Implementation
    fun close() {
    }
}

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [ShadowPdfDocument::class])
class InsuranceFormActivityTest {

    private fun form() = TestSupport.launch(InsuranceFormActivity::class.java,
        Intent(TestSupport.app, InsuranceFormActivity::class.java).putExtra("orderNumber", "BRX-000105"))

    @Test
    fun sectionsOpenAndClose() {
        val f = form()
        assertEquals("BRX-000105", Orders.text(f, R.id.txtOrderNumber))
        // Each button toggles its section. One click must change the visibility and a second must
        // restore it, whatever the starting state.
        for ((button, section) in listOf(R.id.txtAgentForm to R.id.linAgentForm, R.id.txtDoctorForm to R.id.linDoctorForm)) {
            val before = Orders.shown(f, section)
            Orders.click(f, button)
            assertNotEquals(before, Orders.shown(f, section))
            Orders.click(f, button)
            assertEquals(before, Orders.shown(f, section))
        }
    }

    /** The checks in their order (signature first, then name, age, BP, gender, heart rate, sugar); then the PDF opens. */
    @Test
    fun checksTheFormThenOpensThePdf() {
        Orders.freshFileProvider()
        val f = form()
        Orders.click(f, R.id.txtGeneratePdf)
        assertEquals("Please take Customer Signature.", TestSupport.lastToast())
        // The signature request is played by launching SignatureActivity with the captured intent
        // and feeding its result back to the form, after which the signature image has a drawable.
        Orders.click(f, R.id.txtCaptureSignature)
        val started = shadowOf(f).nextStartedActivityForResult
        val s = TestSupport.launch(SignatureActivity::class.java, started.intent)
        OrderActionsTest.sign(s.findViewById(R.id.signaturePad))
        Orders.click(s, R.id.txtSave)
        shadowOf(f).receiveResult(started.intent, shadowOf(s).resultCode, shadowOf(s).resultIntent)
        assertNotNull(f.findViewById<ImageView>(R.id.imgSignature).drawable)

        // Each Generate click reports only the first field still empty, and filling it with "1"
        // moves the next click on. This list's order therefore has to match the order in which the
        // form checks its fields.
        val steps = listOf("Name" to R.id.edtUserName, "Age" to R.id.edtAge, "BP value" to R.id.edtBP, "Gender" to R.id.edtGender,
            "Heart Rate" to R.id.edtHeartRate, "Sugar Reading" to R.id.edtSugar)
        for ((what, field) in steps) {
            Orders.click(f, R.id.txtGeneratePdf)
            assertEquals("Please enter Customer $what.", TestSupport.lastToast())
            f.findViewById<EditText>(field).setText("1")
        }
        // A PDF that cannot be written is reported, and nothing is opened.
        val blocked = File(Environment.getExternalStorageDirectory(), "pdffromlayout.pdf").apply { mkdirs() }
        Orders.click(f, R.id.txtGeneratePdf)
        assertEquals("Could not save the PDF", TestSupport.lastToast())
        assertNotEquals(Intent.ACTION_VIEW, shadowOf(f).nextStartedActivity?.action)
        blocked.delete()

        Orders.click(f, R.id.txtGeneratePdf)
        // The view intent carries a file-provider uri whose last segment names the file in
        // external storage. The file is read back to check the header written by the shadow and a
        // size above 1000 bytes.
        val view = shadowOf(f).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, view.action)
        assertEquals("application/pdf", view.type)
        assertEquals("com.brimenix.fileprovider", view.data!!.authority)
        assertEquals("PDF is created!!!", TestSupport.lastToast())
        val pdf = File(Environment.getExternalStorageDirectory(), view.data!!.lastPathSegment!!).readBytes()
        assertTrue(String(pdf, Charsets.ISO_8859_1).startsWith("%PDF-1.4") && pdf.size > 1000)
    }
}
