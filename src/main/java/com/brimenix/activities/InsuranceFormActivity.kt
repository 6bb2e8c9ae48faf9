/*
 * Collects a customer's details and signature, checks them and saves the filled form as a one-page
 * PDF that is then opened in a viewer. The signature comes back from SignatureActivity as encoded
 * bitmap bytes, which are decoded into signatureBitmap and shown. Generating runs checkValidations
 * first and renders only when it returns an empty message. Rendering draws linBody into a bitmap
 * sized to the scroll view's content, places it on a PdfDocument page, writes it to external
 * storage and hands it to a viewer through FileProvider.
 */
package com.brimenix.activities

import android.app.Activity
import android.content.ActivityNotFoundException
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.pdf.PdfDocument
import android.net.Uri
import android.os.Bundle
import android.os.Environment
import android.support.v4.content.FileProvider
import android.text.TextUtils
import android.util.Log
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.ScrollView
import android.widget.Toast

import com.brimenix.R
import com.brimenix.utils.StaticUtils
import com.brimenix.utils.views.AppEditText
import com.brimenix.utils.views.AppTextView

import java.io.File
import java.io.FileOutputStream
import java.io.IOException

class InsuranceFormActivity : BaseActivity(), View.OnClickListener {

    private var rootView: View? = null
    /**
     * Shown in txtOrderNumber; stays empty when the intent has no extras or no orderNumber key.
     */
    private var orderNumber: String = ""

    private var imgBack: ImageView? = null
    private var imgSignature: ImageView? = null
    private var txtCaptureSignature: AppTextView? = null
    private var edtUserName: AppEditText? = null
    private var edtAge: AppEditText? = null
    private var edtGender: AppEditText? = null
    private var edtBP: AppEditText? = null
    private var edtHeartRate: AppEditText? = null
    private var edtSugar: AppEditText? = null
    private var scrollView: ScrollView? = null
    private var txtAgentForm: AppTextView? = null
    private var txtDoctorForm: AppTextView? = null
    private var linAgentForm: LinearLayout? = null
    private var linDoctorForm: LinearLayout? = null
    private var linBody: LinearLayout? = null
    private var txtGeneratePdf: AppTextView? = null
    private var signatureBitmap: Bitmap? = null

    private var txtOrderNumber: AppTextView? = null

    private var progressBar: ProgressBar? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_insurance_form)
        rootView = window.decorView.rootView
        initComponents()
    }

    private fun initComponents() {
        getBundleData()
        setReferences()
    }

    /**
     * A missing extras bundle is turned into an exception that the catch only prints, so the
     * activity goes on with the empty order number.
     */
    private fun getBundleData() {
        try {
            val bundle = intent.extras
            if (bundle != null) {
                if (bundle.containsKey("orderNumber")) {
                    orderNumber = bundle.getString("orderNumber")
                }
            } else {
                throw NullPointerException()
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    private fun setReferences() {
        imgBack = findViewById(R.id.imgBack)
        imgSignature = findViewById(R.id.imgSignature)
        linAgentForm = findViewById(R.id.linAgentForm)
        linDoctorForm = findViewById(R.id.linDoctorForm)
        txtAgentForm = findViewById(R.id.txtAgentForm)
        txtDoctorForm = findViewById(R.id.txtDoctorForm)
        txtCaptureSignature = findViewById(R.id.txtCaptureSignature)
        txtGeneratePdf = findViewById(R.id.txtGeneratePdf)
        edtUserName = findViewById(R.id.edtUserName)
        edtAge = findViewById(R.id.edtAge)
        edtGender = findViewById(R.id.edtGender)
        edtBP = findViewById(R.id.edtBP)
        edtSugar = findViewById(R.id.edtSugar)
        scrollView = findViewById(R.id.scrollView)
        edtHeartRate = findViewById(R.id.edtHeartRate)
        linBody = findViewById(R.id.linBody)
        txtOrderNumber = findViewById(R.id.txtOrderNumber)
        progressBar = findViewById(R.id.progressBar)
        setListeners()
        txtOrderNumber?.text = orderNumber
    }

    private fun setListeners() {
        txtCaptureSignature?.setOnClickListener(this)
        txtGeneratePdf?.setOnClickListener(this)
        imgBack?.setOnClickListener(this)
        txtAgentForm?.setOnClickListener(this)
        txtDoctorForm?.setOnClickListener(this)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Any RESULT_OK result is handled as a signature and must carry the signatureBitmap byte
        // array, since the !! throws without it.
        when (resultCode) {
            Activity.RESULT_OK -> {
                val byteArray = data?.getByteArrayExtra("signatureBitmap")
                signatureBitmap = BitmapFactory.decodeByteArray(byteArray, 0, byteArray!!.size)
                imgSignature?.setImageBitmap(signatureBitmap)
            }
        }
    }

    override fun onClick(view: View?) {
        when (view!!.id) {
            R.id.imgBack -> {
                onBackPressed()
            }

            R.id.txtCaptureSignature -> {
                //OPEN SIGNATURE SCREEN
                startActivityForResult(Intent(this@InsuranceFormActivity, SignatureActivity::class.java), 1)
            }

            // Each tap toggles the section between VISIBLE and GONE; when the layout is null the
            // else branch runs and its safe call does nothing.
            R.id.txtAgentForm -> {
                if (linAgentForm != null && linAgentForm!!.visibility == View.VISIBLE) {
                    linAgentForm?.visibility = View.GONE
                } else {
                    linAgentForm?.visibility = View.VISIBLE
                }
            }

            R.id.txtDoctorForm -> {
                if (linDoctorForm != null && linDoctorForm!!.visibility == View.VISIBLE) {
                    linDoctorForm?.visibility = View.GONE
                } else {
                    linDoctorForm?.visibility = View.VISIBLE
                }
            }

            // An empty string from checkValidations means success; any other message blocks the
            // PDF and is shown as a toast instead.
            R.id.txtGeneratePdf -> {
                val error = checkValidations()
                if (TextUtils.isEmpty(error)) {
                    createPdf()
                } else {
                    StaticUtils.showSimpleToast(this@InsuranceFormActivity, error)
                }
            }
        }
    }

    /**
     * Checks run in a fixed order and only the first gap is reported: with a signature and a name
     * but an empty age, the age message is returned even if BP is also empty. Text is trimmed, so
     * input made only of whitespace counts as empty.
     */
    private fun checkValidations(): String {
        if (signatureBitmap == null) {
            return "Please take Customer Signature."
        } else if (TextUtils.isEmpty(edtUserName?.text.toString().trim())) {
            return "Please enter Customer Name."
        } else if (TextUtils.isEmpty(edtAge?.text.toString().trim())) {
            return "Please enter Customer Age."
        } else if (TextUtils.isEmpty(edtBP?.text.toString().trim())) {
            return "Please enter Customer BP value."
        } else if (TextUtils.isEmpty(edtGender?.text.toString().trim())) {
            return "Please enter Customer Gender."
        } else if (TextUtils.isEmpty(edtHeartRate?.text.toString().trim())) {
            return "Please enter Customer Heart Rate."
        } else if (TextUtils.isEmpty(edtSugar?.text.toString().trim())) {
            return "Please enter Customer Sugar Reading."
        }
        return ""
    }

    private fun createPdf() {
        // The page takes the pixel size of the scroll view's first child, so it covers the whole
        // scrollable content rather than only the visible part; that child must already be laid
        // out.
        val height = scrollView!!.getChildAt(0).height
        val width = scrollView!!.getChildAt(0).width
        val pdfDocument = PdfDocument()
        val pageInfo = PdfDocument.PageInfo.Builder(width, height, 1).create()
        val page = pdfDocument.startPage(pageInfo)
        val canvas = page.canvas
        val paint = Paint()
        canvas.drawPaint(paint)
        val bitmap = getBitMapFromView(linBody!!, width, height)
        paint.color = Color.BLUE
        // The bitmap has the same width and height as the page and is drawn at the origin without
        // scaling, so the two match one to one.
        canvas.drawBitmap(bitmap, 0f, 0f, null)
        pdfDocument.finishPage(page)
        // The file name is fixed, so each generated PDF replaces the previous one.
        val filePath = Environment.getExternalStorageDirectory().path + "/pdffromlayout.pdf"
        val pdfFile = File(filePath)
        try {
            // use closes the stream even when writeTo throws; on failure the document is closed, a
            // toast is shown and nothing is opened.
            FileOutputStream(pdfFile).use { pdfDocument.writeTo(it) }
        } catch (e: IOException) {
            e.printStackTrace()
            pdfDocument.close()
            StaticUtils.showSimpleToast(this@InsuranceFormActivity, "Could not save the PDF")
            return
        }
        pdfDocument.close()
        Toast.makeText(this@InsuranceFormActivity, "PDF is created!!!", Toast.LENGTH_SHORT).show()
        openPDFFile(pdfFile)
    }

    private fun openPDFFile(targetPdf: File) {
        // The authority is the package name plus .fileprovider and must match the provider
        // registered for the app, otherwise getUriForFile throws IllegalArgumentException.
        val fileUri = FileProvider.getUriForFile(this@InsuranceFormActivity, "$packageName.fileprovider", targetPdf)
        val newIntent = Intent(Intent.ACTION_VIEW)
        newIntent.flags = Intent.FLAG_ACTIVITY_CLEAR_TOP
        newIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
        newIntent.setDataAndType(fileUri, "application/pdf")
        // When no installed app can show PDFs, the exception is swallowed and the user sees only
        // the earlier toast.
        try {
            startActivity(newIntent)
        } catch (e: ActivityNotFoundException) {
        }
    }

    /**
     * Draws the background first, or a white fill when the view has none, and then the view's
     * content on top. ARGB_8888 takes 4 bytes per pixel, so a 1080 by 3000 form needs 12,960,000
     * bytes.
     */
    private fun getBitMapFromView(view: View, totalWidth: Int, totalHeight: Int): Bitmap {
        val returnedBitmap = Bitmap.createBitmap(totalWidth, totalHeight, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(returnedBitmap)
        val bgDrawable = view.background
        if (bgDrawable != null)
            bgDrawable.draw(canvas)
        else
            canvas.drawColor(Color.WHITE)
        view.draw(canvas)
        return returnedBitmap
    }

    //SIGNATURE
    fun addJpgSignatureToGallery(signature: Bitmap): Boolean {
        var result = false
        try {
            // The name carries the current time in milliseconds, so repeated saves create separate
            // files. The method returns true only when the JPEG was written and the scan sent
            // without an IOException.
            val photo = File(getAlbumStorageDir("SignaturePad"), String.format("Signature_%d.jpg", System.currentTimeMillis()))
            saveBitmapToJPG(signature, photo)
            scanMediaFile(photo)
            result = true
            imgSignature?.setImageURI(Uri.parse(photo.absolutePath))
        } catch (e: IOException) {
            e.printStackTrace()
        }

        return result
    }

    /**
     * Broadcasts the file URI so the media scanner indexes the image and gallery apps can list it.
     */
    private fun scanMediaFile(photo: File) {
        val mediaScanIntent = Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE)
        val contentUri = Uri.fromFile(photo)
        mediaScanIntent.data = contentUri
        sendBroadcast(mediaScanIntent)
    }

    @Throws(IOException::class)
    fun saveBitmapToJPG(bitmap: Bitmap, photo: File) {
        // JPEG has no alpha channel, so the signature is first copied onto a white canvas; without
        // this, transparent areas would not come out white.
        val newBitmap = Bitmap.createBitmap(bitmap.width, bitmap.height, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(newBitmap)
        canvas.drawColor(Color.WHITE)
        canvas.drawBitmap(bitmap, 0f, 0f, null)
        val stream = FileOutputStream(photo)
        newBitmap.compress(Bitmap.CompressFormat.JPEG, 80, stream)
        stream.close()
    }

    fun getAlbumStorageDir(albumName: String): File {
        val file = File(Environment.getExternalStoragePublicDirectory(
                Environment.DIRECTORY_PICTURES), albumName)
        // mkdirs also returns false when the directory already exists, so this logs on every call
        // after the first, and the File is returned either way.
        if (!file.mkdirs()) {
            Log.e("SignaturePad", "Directory not created")
        }
        return file
    }
}
