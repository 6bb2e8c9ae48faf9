/*
 * Builds the app's dialogs through stateless factory functions. Progress and scanner dialogs are
 * returned unshown, so the caller shows and dismisses them. The AlertDialog helpers show
 * themselves and report the chosen button through a listener. Each forwarding button handler
 * dismisses first and then calls the caller's listener, so callbacks run while the dialog is
 * already closing. The scanner dialog switches between a button row and a manual entry panel and
 * hands any typed code to the caller through the clicked view's tag. The payment picker chains two
 * dialogs and joins the amount and mode with a percent sign.
 */
package com.brimenix.utils

import android.annotation.SuppressLint
import android.app.Dialog
import android.content.Context
import android.content.DialogInterface
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.support.v7.app.AlertDialog
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.text.Editable
import android.text.InputType
import android.text.TextUtils
import android.text.TextWatcher
import android.view.LayoutInflater
import android.view.View
import android.view.Window
import android.view.WindowManager
import android.widget.ArrayAdapter
import android.widget.LinearLayout

import com.brimenix.R
import com.brimenix.adapters.InventoriesAdapter
import com.brimenix.listeners.IClickListener
import com.brimenix.listeners.ISearchClickListener
import com.brimenix.models.OrderInventories
import com.brimenix.utils.views.AppEditText
import com.brimenix.utils.views.AppTextView

import java.util.ArrayList

/**
 * Pop Utilities
 */
class PopUtils {

    /**
     * The companion object makes every function callable as PopUtils.name without an instance, and
     * nothing here keeps state between calls.
     */
    companion object {

        /**
         * The dialog is non-cancelable, so back presses and outside taps cannot close it and the
         * caller must dismiss it. The transparent window background removes the default frame so
         * only the inflated layout shows.
         */
        fun progressDialog(context: Context): Dialog {
            val dialog = Dialog(context)
            dialog.setContentView(LayoutInflater.from(context).inflate(R.layout.layout_progress, null))
            dialog.setCancelable(false)
            dialog.window!!.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
            return dialog
        }


        /**
         * This works like progressDialog but inflates layout_progress_simple, with the same
         * non-cancelable, transparent and unshown result.
         */
        @SuppressLint("InflateParams")
        fun SimpleProgressDialog(context: Context): Dialog {
            val dialog = Dialog(context)
            dialog.setContentView(LayoutInflater.from(context).inflate(R.layout.layout_progress_simple, null))
            dialog.setCancelable(false)
            dialog.window!!.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
            return dialog
        }

        /**
         * Only Delete reaches the listener. Cancel, or a back press (cancelable is true), closes
         * the dialog without calling it, while outside taps are ignored.
         */
        fun deleteProductDialog(context: Context, message: String, onClickListener: DialogInterface.OnClickListener) {
            val builder = AlertDialog.Builder(context)
            builder.setTitle(context.getString(R.string.app_name))
            builder.setMessage(message)
            builder.setPositiveButton("Delete") { di, i ->
                di.dismiss()
                // The listener receives the same interface and BUTTON_POSITIVE, so it can tell
                // which button fired.
                onClickListener.onClick(di, i)
            }
            builder.setNeutralButton("Cancel") { di, i ->
                di.dismiss()
            }
            val dialog = builder.create()
            dialog.setCanceledOnTouchOutside(false)
            dialog.setCancelable(true)
            dialog.show()
        }
        /**
         * This is the same flow as deleteProductDialog, but the caller supplies the confirming
         * button's text.
         */
        fun simpleDialog(context: Context, message: String, positiveButtonText: String, onClickListener: DialogInterface.OnClickListener) {
            val builder = AlertDialog.Builder(context)
            builder.setTitle(context.getString(R.string.app_name))
            builder.setMessage(message)
            builder.setPositiveButton(positiveButtonText) { di, i ->
                di.dismiss()
                onClickListener.onClick(di, i)
            }
            builder.setNeutralButton("Cancel") { di, i ->
                di.dismiss()
            }
            val dialog = builder.create()
            dialog.setCanceledOnTouchOutside(false)
            dialog.setCancelable(true)
            dialog.show()
        }


        fun singleButtonDialog(context: Context, message: String, onClickListener: DialogInterface.OnClickListener?) {
            val builder = AlertDialog.Builder(context)
            builder.setTitle(context.getString(R.string.app_name))
            builder.setMessage(message)
            builder.setPositiveButton("ok") { di, i ->
                di.dismiss()
                // The listener may be null, and then OK only closes the dialog.
                onClickListener?.onClick(di, i)
            }
            val dialog = builder.create()
            dialog.setCanceledOnTouchOutside(false)
            dialog.setCancelable(true)
            dialog.show()
        }

        /**
         * Positive and negative forward to their own listeners, while the neutral button only
         * dismisses. AlertDialog decides where each button sits on screen, not the order of these
         * calls.
         */
        fun simpleThreeButtonDialog(context: Context, message: String, positiveButtonText: String, negativeButtonText: String, neutralButtonText: String, positiveOnClickListener: DialogInterface.OnClickListener, negativeOnClickListener: DialogInterface.OnClickListener) {
            val builder = AlertDialog.Builder(context)
            builder.setTitle(context.getString(R.string.app_name))
            builder.setMessage(message)
            builder.setNegativeButton(negativeButtonText) { di, i ->
                di.dismiss()
                negativeOnClickListener.onClick(di, i)
            }
            builder.setPositiveButton(positiveButtonText) { di, i ->
                di.dismiss()
                positiveOnClickListener.onClick(di, i)
            }
            builder.setNeutralButton(neutralButtonText) { di, i ->
                di.dismiss()
            }
            val dialog = builder.create()
            dialog.setCanceledOnTouchOutside(false)
            dialog.setCancelable(true)
            dialog.show()
        }


        /**
         * The dialog lists the inventories full width, and InventoriesAdapter is handed the dialog
         * itself. clickListener must be non-null because it is asserted with !! before show, and
         * the catch below only prints any exception.
         */
        fun showDropDownListInventories(context: Context, inventories: ArrayList<OrderInventories>, clickListener: IClickListener?) {
            try {
                val dialog = Dialog(context, R.style.AlertDialogCustom)
                dialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
                dialog.setContentView(R.layout.layout_list_dialog)
                val txtHeading: AppTextView = dialog.findViewById(R.id.txtHeading)
                val txtHeading2: AppTextView = dialog.findViewById(R.id.txtHeading2)
                val recyclerViewListOptions: RecyclerView = dialog.findViewById(R.id.recyclerViewListOptions)
                val txtNegativeButton: AppTextView = dialog.findViewById(R.id.txtNegativeButton)
                txtHeading.text = context.getString(R.string.app_name)
                recyclerViewListOptions.layoutManager = LinearLayoutManager(context)
                recyclerViewListOptions.adapter = InventoriesAdapter(inventories, clickListener!!, dialog)
                // The window animation is set to the same style used for the dialog theme.
                dialog.window!!.attributes.windowAnimations = R.style.AlertDialogCustom
                val params = WindowManager.LayoutParams()
                // The current attributes are copied first, so only width and height change and the
                // other window settings survive when they are reassigned.
                params.copyFrom(dialog.window!!.attributes)
                params.width = WindowManager.LayoutParams.MATCH_PARENT
                params.height = WindowManager.LayoutParams.WRAP_CONTENT
                dialog.window!!.attributes = params
                txtNegativeButton.setOnClickListener {
                    dialog.dismiss()
                }
                dialog.setCanceledOnTouchOutside(false)
                // Back and outside taps are disabled, so only txtNegativeButton, or code holding
                // this dialog such as the adapter, can close it.
                dialog.setCancelable(false)
                dialog.show()
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }

        /**
         * Step one lists four payment modes. Picking one opens a confirmation with a numeric field
         * prefilled with amount, and Confirm sends "enteredAmount%mode". For example, amount "250"
         * and Cash gives "250%Cash", while an emptied field gives "%Cash".
         */
        fun showDropDownListStrings(context: Context, amount: String, clickListener: ISearchClickListener) {
            try {
                val builder = AlertDialog.Builder(context)
                builder.setIcon(R.drawable.ic_launcher)
                // For an empty amount the title stays generic, and for "250" it reads "...mode of
                // payment for 250".
                builder.setTitle(if (TextUtils.isEmpty(amount)) "Please select mode of payment " else "Please select mode of payment for $amount")
                val adapter = ArrayAdapter<String>(context, android.R.layout.select_dialog_item)
                adapter.add("Credit/Debit Card")
                adapter.add("Paytm")
                adapter.add("Cash")
                adapter.add("Others")
                builder.setNegativeButton("cancel") { di, i ->
                    di.dismiss()
                }
                // which is the index in add order: 0 is the card option, 1 Paytm, 2 Cash and 3
                // Others. Choosing an item closes this list and builds the second dialog.
                builder.setAdapter(adapter) { dialog, which ->
                    val paymentMode = adapter.getItem(which)
                    val builder = AlertDialog.Builder(context)
                    builder.setMessage(paymentMode)
                    builder.setTitle("Confirm payment with : $paymentMode")
                    val input = AppEditText(context)
                    input.setText(amount)
                    // TYPE_CLASS_NUMBER brings up the numeric keyboard for the amount.
                    input.inputType = InputType.TYPE_CLASS_NUMBER
                    val params = LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT)
                    params.width = params.width - 100
                    input.layoutParams = params
                    builder.setView(input)
                    builder.setPositiveButton("Confirm") { di, i ->
                        clickListener.onClick("${input.text.toString().trim()}%${paymentMode!!}")
                        di.dismiss()
                    }
                    builder.setNeutralButton("Cancel") { di, i ->
                        di.dismiss()
                    }
                    builder.show()

                }
                builder.show()
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }

        // Shows the scanned code with options to cancel, rescan, submit or enter a code manually
        @SuppressLint("InflateParams")
        fun scannerDialog(context: Context, scannedCode: String, onClickListener: View.OnClickListener, showEditField: Boolean): Dialog {
            val dialog = Dialog(context)
            val view = LayoutInflater.from(context).inflate(R.layout.layout_dialog, null)
            val txtHeading = view.findViewById<AppTextView>(R.id.txtHeading)
            val txtMessage = view.findViewById<AppTextView>(R.id.txtMessage)
            val linButtons = view.findViewById<LinearLayout>(R.id.linButtons)
            val linCodeEntry = view.findViewById<LinearLayout>(R.id.linCodeEntry)
            val txtCancel = view.findViewById<AppTextView>(R.id.txtCancel)
            val txtReScan = view.findViewById<AppTextView>(R.id.txtReScan)
            val txtSubmit = view.findViewById<AppTextView>(R.id.txtSubmit)
            val edtBarCode = view.findViewById<AppEditText>(R.id.edtBarCode)
            val txtSubmitCode = view.findViewById<AppTextView>(R.id.txtSubmitCode)
            val txtEnterManually = view.findViewById<AppTextView>(R.id.txtEnterManually)
            val txtCancelCode = view.findViewById<AppTextView>(R.id.txtCancelCode)
            txtMessage.text = "Code Scanned is $scannedCode"
            // When showEditField is true, the dialog opens straight into code entry and hides the
            // link back to the buttons. Otherwise it starts on Cancel, ReScan and Submit, plus the
            // manual-entry link.
            if (showEditField) {
                txtEnterManually.visibility = View.GONE
                linButtons.visibility = View.GONE
                linCodeEntry.visibility = View.VISIBLE
            } else {
                txtEnterManually.visibility = View.VISIBLE
                linButtons.visibility = View.VISIBLE
                linCodeEntry.visibility = View.GONE
            }
            // Cancel, ReScan and Submit all dismiss and pass the clicked view, so the caller tells
            // them apart by the view's id.
            txtCancel.setOnClickListener {
                dialog.dismiss()
                onClickListener.onClick(it)
            }
            // In entry-first mode this closes the dialog without notifying the caller. Otherwise
            // it restores the button panel, undoing txtEnterManually.
            txtCancelCode.setOnClickListener {
                if (showEditField) {
                    dialog.dismiss()
                } else {
                    linButtons.visibility = View.VISIBLE
                    txtEnterManually.visibility = View.VISIBLE
                    linCodeEntry.visibility = View.GONE
                }
            }
            txtReScan.setOnClickListener {
                dialog.dismiss()
                onClickListener.onClick(it)
            }
            txtSubmit.setOnClickListener {
                dialog.dismiss()
                onClickListener.onClick(it)
            }
            txtSubmitCode.setOnClickListener {
                // The trimmed typed code travels in the view's tag. It is set before the callback
                // so the caller can read it from the view it receives.
                it.tag = edtBarCode.text.toString().trim()
                dialog.dismiss()
                onClickListener.onClick(it)
            }
            // This swaps to the entry panel without closing the dialog, and txtCancelCode reverses
            // the swap.
            txtEnterManually.setOnClickListener {
                linButtons.visibility = View.GONE
                txtEnterManually.visibility = View.GONE
                linCodeEntry.visibility = View.VISIBLE
            }
            // Only onTextChanged acts, replacing the message with the typed text on every
            // keystroke, so the scanned code is no longer shown once typing starts.
            edtBarCode.addTextChangedListener(object : TextWatcher {
                override fun afterTextChanged(s: Editable) {}

                override fun beforeTextChanged(s: CharSequence, start: Int,
                                               count: Int, after: Int) {
                }

                override fun onTextChanged(s: CharSequence, start: Int,
                                           before: Int, count: Int) {
                    txtMessage.text = "Code Enterred is $s"
                }
            })
            dialog.setContentView(view)
            // Back and outside taps are disabled, so only the button handlers close the dialog. It
            // is returned unshown, and the caller must call show().
            dialog.setCancelable(false)
            dialog.setCanceledOnTouchOutside(false)
            dialog.window!!.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))

            return dialog
        }

        /**
         * The negative text goes on the neutral button slot, so its listener receives
         * BUTTON_NEUTRAL rather than BUTTON_NEGATIVE as which. Both buttons dismiss before
         * forwarding.
         */
        fun simpleTwoButtonDialog(context: Context, message: String, positiveButtonText: String, positiveOnClickListener: DialogInterface.OnClickListener, negativeButtonText: String, negativeOnClickListener: DialogInterface.OnClickListener) {
            val builder = AlertDialog.Builder(context)
            builder.setTitle(context.getString(R.string.app_name))
            builder.setMessage(message)
            builder.setPositiveButton(positiveButtonText) { di, i ->
                di.dismiss()
                positiveOnClickListener.onClick(di, i)
            }
            builder.setNeutralButton(negativeButtonText) { di, i ->
                di.dismiss()
                negativeOnClickListener.onClick(di, i)
            }
            val dialog = builder.create()
            dialog.setCanceledOnTouchOutside(false)
            dialog.setCancelable(true)
            dialog.show()
        }


        @SuppressLint("InflateParams")
        fun scannerDialog(context: Context, scannedCode: String, onClickListener: View.OnClickListener): Dialog {
            // The overload defaults showEditField to false, so the dialog opens on the button
            // panel with manual entry offered as a link.
            return scannerDialog(context, scannedCode, onClickListener, false)
        }

    }
}
