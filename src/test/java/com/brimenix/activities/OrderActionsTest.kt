/*
 * Tests the actions on the order detail screen, opened through Orders.open with the server and
 * session that SignedInTest provides. The actions are payment capture, barcode entry by scanner or
 * by hand, delivery to the lab, camera photo uploads and the customer signature upload. Other apps
 * and screens are played in place: ScannerActivity and SignatureActivity are launched with the
 * captured intent, a fake camera writes the file itself, and each result is fed back with
 * receiveResult. Most checks read the stub server's state, proving each action reached it.
 */
package com.brimenix.activities

import android.Manifest
import android.app.Activity
import android.content.ComponentName
import android.content.Intent
import android.content.IntentFilter
import android.net.Uri
import android.os.SystemClock
import android.provider.MediaStore
import android.support.v7.app.AlertDialog
import android.view.MotionEvent
import android.view.View
import android.widget.EditText
import android.widget.TextView
import com.brimenix.R
import com.brimenix.SignedInTest
import com.brimenix.TestSupport
import com.github.gcacace.signaturepad.views.SignaturePad
import com.google.android.gms.vision.barcode.Barcode
import com.scanner.barcodereader.BarcodeCapture
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.awt.image.BufferedImage
import javax.imageio.ImageIO

@RunWith(RobolectricTestRunner::class)
class OrderActionsTest : SignedInTest() {

    /**
     * The barcode the server holds for an order's inventory at the given index.
     */
    private fun barcodeOf(order: String, inventory: Int) = server.orders[order]!!.inventories[inventory].barcode

    @Test
    fun capturesPayment() {
        val a = Orders.open("101")
        Orders.click(a, R.id.txtCapturePayment)
        val modes = Orders.dialogAfter(null) as AlertDialog
        // Position 2 of the payment modes list is Cash. The confirm dialog is prefilled with the
        // order's amount, and after it the order reads PAID with nothing collectable and Scan
        // replaces Capture Payment.
        modes.listView.performItemClick(null, 2, 2) // Cash
        val confirm = Orders.dialogAfter(modes) as AlertDialog
        val amount = confirm.findViewById<android.view.ViewGroup>(android.support.v7.appcompat.R.id.custom)!!.getChildAt(0) as EditText
        assertEquals("2049.0", amount.text.toString())
        Orders.press(confirm, AlertDialog.BUTTON_POSITIVE)
        assertTrue(TestSupport.settle { Orders.text(a, R.id.txtPaymentStatus) == "PAID" })
        assertEquals("Cash", server.orders["101"]!!.paymentMode)
        assertEquals("₹ 0.0", Orders.text(a, R.id.txtCollectableAmount))
        assertTrue(Orders.shown(a, R.id.txtScanBarcode))
        assertFalse(Orders.shown(a, R.id.txtCapturePayment))
    }

    /** Scan: the inventory list, a row, Scan, the scanner reads a code and returns it with its
     *  inventory, the dialog submits it; the list comes back while a barcode is still missing. */
    @Test
    fun scansABarcodeWithTheScanner() {
        val a = Orders.open("102")
        Orders.click(a, R.id.txtScanBarcode)
        val list = Orders.dialogAfter(null)
        val rows = Orders.rows(list.findViewById(R.id.recyclerViewListOptions))
        assertEquals(listOf("Serum", "Blood (Fluoride)"), rows.map { it.findViewById<TextView>(R.id.txtInventoryName).text.toString() })
        rows[0].findViewById<View>(R.id.relBody).performClick()
        val ask = Orders.dialogAfter(list)
        Orders.press(ask, AlertDialog.BUTTON_POSITIVE)
        val started = shadowOf(a).nextStartedActivityForResult
        assertEquals(ScannerActivity::class.java.name, started.intent.component!!.className)

        val scanner = TestSupport.launch(ScannerActivity::class.java, started.intent)
        val capture = scanner.supportFragmentManager.findFragmentById(R.id.barcode) as BarcodeCapture
        // Delivering a barcode to the capture fragment finishes the scanner with RESULT_OK, the
        // code and the inventory id of the row that was picked.
        assertTrue(capture.deliver(Barcode(Barcode.CODE_128, "BRX7001", "BRX7001")))
        assertTrue(scanner.isFinishing)
        val result = shadowOf(scanner).resultIntent
        assertEquals(Activity.RESULT_OK, shadowOf(scanner).resultCode)
        assertEquals("BRX7001", result.getStringExtra("barcode"))
        assertEquals("INV-102-1", result.getStringExtra("inventoryId"))

        shadowOf(a).receiveResult(started.intent, Activity.RESULT_OK, result)
        val code = Orders.dialogAfter(ask)
        assertEquals("Code Scanned is BRX7001", code.findViewById<TextView>(R.id.txtMessage).text.toString())
        code.findViewById<View>(R.id.txtSubmit).performClick()
        // The list dialog reopens because the second inventory still has no barcode, and the first
        // row now shows the submitted code.
        val again = Orders.dialogAfter(code, R.id.recyclerViewListOptions)
        assertEquals("BRX7001", barcodeOf("102", 0))
        val rowsAgain = Orders.rows(again.findViewById(R.id.recyclerViewListOptions))
        assertEquals("BRX7001", rowsAgain[0].findViewById<TextView>(R.id.txtInventoryBarcode).text.toString())
    }

    /** Enter Manually: the code-entry dialog sends the typed code, also for an inventory whose type
     *  name is empty; with no barcode left missing the list does not come back and the server moves
     *  the order on. */
    @Test
    fun entersABarcodeManually() {
        val a = Orders.open("103")
        // The second inventory's type name is blanked in the screen's own model, so the manual
        // path is checked with an empty name.
        a.orderDetailsModel!!.orderInventoriesArrayList!![1].inventoryTypeName = ""
        Orders.click(a, R.id.txtScanBarcode)
        val list = Orders.dialogAfter(null)
        Orders.rows(list.findViewById(R.id.recyclerViewListOptions))[1].findViewById<View>(R.id.txtInventoryName).performClick()
        val ask = Orders.dialogAfter(list)
        // The negative button leads to manual entry. The surrounding spaces must not reach the
        // server, which stores "BRX7002".
        Orders.press(ask, AlertDialog.BUTTON_NEGATIVE)
        val entry = Orders.dialogAfter(ask)
        assertTrue(entry.findViewById<View>(R.id.linCodeEntry).visibility == View.VISIBLE)
        entry.findViewById<EditText>(R.id.edtBarCode).setText(" BRX7002 ")
        entry.findViewById<View>(R.id.txtSubmitCode).performClick()
        assertTrue(TestSupport.settle { Orders.text(a, R.id.txtOrderBackendStatus) == "SAMPLES_COLLECTED" })
        assertEquals("BRX7002", barcodeOf("103", 1))
        // With no barcode left missing, the order moves to SAMPLES_COLLECTED and no list dialog is
        // opened again.
        TestSupport.settle(1000)
        assertFalse(org.robolectric.shadows.ShadowDialog.getLatestDialog().isShowing)
    }

    @Test
    fun deliversToTheLab() {
        val a = Orders.open("106")
        Orders.click(a, R.id.txtDeliverToLab)
        val d = Orders.dialogAfter(null)
        assertEquals("Are you sure you want to Deliver the sample to Lab?", Orders.message(d))
        Orders.press(d, AlertDialog.BUTTON_POSITIVE)
        // Confirming sends the status to the server, hides the Deliver button and shows the new
        // status on screen.
        assertTrue(TestSupport.settle { server.orders["106"]!!.backendStatus == "DELIVERED_TO_LAB" })
        assertTrue(TestSupport.settle { !Orders.shown(a, R.id.txtDeliverToLab) })
        assertEquals("DELIVERED_TO_LAB", Orders.text(a, R.id.txtOrderBackendStatus))
    }

    @Test
    fun deliveryIsRefusedWhileABarcodeIsMissing() {
        val a = Orders.open("103")
        Orders.click(a, R.id.txtDeliverToLab)
        val d = Orders.dialogAfter(null)
        assertEquals("You must scan barcodes before delivering the sample to Lab.", Orders.message(d))
        // Confirming the refusal opens the inventory list instead, and the order stays CONFIRMED
        // on the server.
        Orders.press(d, AlertDialog.BUTTON_POSITIVE)
        Orders.dialogAfter(d, R.id.recyclerViewListOptions)
        assertEquals("CONFIRMED", server.orders["103"]!!.backendStatus)
    }

    /** The host plays the camera app: it writes a JPEG where the intent says and answers RESULT_OK. */
    private fun takePhoto(a: OrderDetailActivity, button: Int?) {
        // A null button means the capture intent was already started, as after the permission
        // grant. The output uri must be a file-provider "pictures" path, the file is written under
        // the app's external Pictures folder with the same name, and the result carries no data
        // since the image is already at EXTRA_OUTPUT.
        if (button != null) Orders.click(a, button)
        val started = shadowOf(a).nextStartedActivityForResult
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, started.intent.action)
        val uri = started.intent.getParcelableExtra<Uri>(MediaStore.EXTRA_OUTPUT)!!
        assertEquals("com.brimenix.fileprovider", uri.authority)
        assertEquals("pictures", uri.pathSegments[0]) // file_paths: the app's external Pictures folder
        val file = java.io.File(TestSupport.app.getExternalFilesDir(android.os.Environment.DIRECTORY_PICTURES), uri.lastPathSegment!!)
        assertTrue(ImageIO.write(BufferedImage(1600, 1200, BufferedImage.TYPE_INT_RGB), "jpg", file))
        shadowOf(a).receiveResult(started.intent, Activity.RESULT_OK, null)
    }

    @Test
    fun uploadsTrfInsuranceAndIdCardPhotos() {
        Orders.freshFileProvider()
        // Registering an activity for ACTION_IMAGE_CAPTURE lets the capture intent resolve to a
        // camera.
        val camera = ComponentName("com.example.camera", "com.example.camera.Capture")
        shadowOf(TestSupport.app.packageManager).addActivityIfNotPresent(camera)
        shadowOf(TestSupport.app.packageManager).addIntentFilterForActivity(camera,
            IntentFilter(MediaStore.ACTION_IMAGE_CAPTURE).apply { addCategory(Intent.CATEGORY_DEFAULT) })
        val a = Orders.open("102")
        Orders.click(a, R.id.txtTRFImage)
        val asked = shadowOf(a).lastRequestedPermission
        assertTrue(asked.requestedPermissions.contains(Manifest.permission.CAMERA))
        shadowOf(TestSupport.app).grantPermissions(*asked.requestedPermissions)
        // An all-zero result array means every permission is PERMISSION_GRANTED, which lets the
        // TRF capture go ahead.
        a.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, IntArray(asked.requestedPermissions.size))
        takePhoto(a, null)
        assertTrue(TestSupport.settle { server.attachments.size == 1 })
        val b = Orders.open("105")
        takePhoto(b, R.id.txtInsuranceImage)
        assertTrue(TestSupport.settle { server.attachments.size == 2 })
        takePhoto(b, R.id.txtIDCard)
        assertTrue(TestSupport.settle { server.attachments.size == 3 })
        // Attachments must arrive in upload order, each tagged with its order and type. The TRF
        // file name starts with the order number, and the 1600-pixel photo reaches the server 1280
        // pixels wide.
        assertEquals(listOf("102" to "TRF", "105" to "InsImage", "105" to "InsIDCard"), server.attachments.map { it.orderId to it.type })
        val trf = server.attachments[0]
        assertTrue(trf.fileName.startsWith("BRX-000102_"))
        val img = ImageIO.read(trf.bytes.inputStream())
        assertEquals(1280, img.width)
        assertEquals("Uploaded TRF Image Successfully", TestSupport.lastToast())
    }

    @Test
    fun uploadsTheCustomerSignature() {
        val a = Orders.open("102")
        Orders.click(a, R.id.txtFillCustomerDetails)
        // The Fill Customer Details button asks SignatureActivity for a signature. Its result
        // holds the bitmap bytes and a file path, and the uploaded size must equal that file's
        // length.
        val started = shadowOf(a).nextStartedActivityForResult
        val s = TestSupport.launch(SignatureActivity::class.java, started.intent)
        sign(s.findViewById(R.id.signaturePad))
        Orders.click(s, R.id.txtSave)
        assertTrue(s.isFinishing)
        val result = shadowOf(s).resultIntent
        assertTrue(result.getByteArrayExtra("signatureBitmap")!!.isNotEmpty())
        shadowOf(a).receiveResult(started.intent, shadowOf(s).resultCode, result)
        assertTrue(TestSupport.settle { server.attachments.size == 1 })
        assertEquals("SIGNATURE", server.attachments[0].type)
        assertEquals(java.io.File(result.getStringExtra("filePath")!!).length(), server.attachments[0].bytes.size.toLong())
    }

    companion object {
        /** A finger drawing a stroke across the pad. */
        fun sign(pad: SignaturePad) {
            // The pause lets the pad lay out first. All events share the down time t, and their
            // event times are 30 ms apart with real sleeps between them. The first event is DOWN,
            // the last is UP and the rest are MOVE, so the pad ends with a stroke.
            TestSupport.settle(300)
            val t = SystemClock.uptimeMillis()
            val points = listOf(20f to 20f, 80f to 60f, 140f to 30f, 200f to 90f)
            points.forEachIndexed { i, (x, y) ->
                val action = if (i == 0) MotionEvent.ACTION_DOWN else if (i == points.lastIndex) MotionEvent.ACTION_UP else MotionEvent.ACTION_MOVE
                pad.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 30, action, x, y, 0))
                Thread.sleep(30)
            }
            assertFalse(pad.isEmpty)
        }
    }
}
