package com.brimenix.fragments

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import com.brimenix.R
import com.brimenix.utils.AppLocalStorage
import com.brimenix.utils.views.AppTextView

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * Attendance screen shown in the home frame (its heading is in the layout): the signed-in agent
 * and today's date. It is opened on the back stack, so Back returns to the dashboard.
 */
class AttendanceFragment : BaseFragment() {

    private var rootView: View? = null

    private var txtAgentName: AppTextView? = null
    private var txtDate: AppTextView? = null

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        rootView = inflater.inflate(R.layout.fragment_attendance, container, false)
        setReferences()
        return rootView
    }

    private fun setReferences() {
        txtAgentName = rootView!!.findViewById(R.id.txtAgentName)
        txtDate = rootView!!.findViewById(R.id.txtDate)

        // The app stores no agent name, so the sign-in email names the agent.
        txtAgentName?.text = AppLocalStorage.getInstance(requireContext()).getString(AppLocalStorage.PREF_EMAIL)
        // Dates are shown as dd-MM-yyyy across the app.
        txtDate?.text = SimpleDateFormat("dd-MM-yyyy", Locale.getDefault()).format(Date())
    }
}
