package com.brimenix.activities

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.os.Bundle
import android.os.Environment
import android.view.View
import android.widget.ImageView

import com.brimenix.R
import com.brimenix.utils.StaticUtils
import com.brimenix.utils.views.AppTextView
import com.github.gcacace.signaturepad.views.SignaturePad

import java.io.ByteArrayOutputStream
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * The customer signs on the pad. Save writes the signature as a JPEG file and returns RESULT_OK
 * with "filePath" (the file, uploaded by OrderDetailActivity) and "signatureBitmap" (the same
 * JPEG bytes, shown by InsuranceFormActivity).
 */
class SignatureActivity : BaseActivity(), View.OnClickListener {

    private var imgBack: ImageView? = null
    private var signaturePad: SignaturePad? = null
    private var txtClear: AppTextView? = null
    private var txtSave: AppTextView? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_signature)
        setReferences()
    }

    private fun setReferences() {
        imgBack = findViewById(R.id.imgBack)
        signaturePad = findViewById(R.id.signaturePad)
        txtClear = findViewById(R.id.txtClear)
        txtSave = findViewById(R.id.txtSave)

        imgBack?.setOnClickListener(this)
        txtClear?.setOnClickListener(this)
        txtSave?.setOnClickListener(this)
    }

    override fun onClick(view: View?) {
        when (view!!.id) {
            R.id.imgBack -> {
                setResult(Activity.RESULT_CANCELED)
                finish()
            }

            R.id.txtClear -> {
                signaturePad?.clear()
            }

            R.id.txtSave -> {
                saveSignature()
            }
        }
    }

    private fun saveSignature() {
        if (signaturePad == null || signaturePad!!.isEmpty) {
            StaticUtils.showSimpleToast(this, "Please sign before saving")
            return
        }
        try {
            val stream = ByteArrayOutputStream()
            signaturePad!!.signatureBitmap.compress(Bitmap.CompressFormat.JPEG, 90, stream)
            val bytes = stream.toByteArray()

            val timeStamp = SimpleDateFormat("yyyyMMdd_HHmmss", Locale.getDefault()).format(Date())
            val storageDir = getExternalFilesDir(Environment.DIRECTORY_PICTURES) ?: filesDir
            val file = File(storageDir, "SIGNATURE_$timeStamp.jpg")
            FileOutputStream(file).use { it.write(bytes) }

            val result = Intent()
            result.putExtra("filePath", file.absolutePath)
            result.putExtra("signatureBitmap", bytes)
            setResult(Activity.RESULT_OK, result)
            finish()
        } catch (e: IOException) {
            e.printStackTrace()
            StaticUtils.showSimpleToast(this, "Could not save the signature")
        }
    }
}
