package com.brimenix.fragments

import android.support.v4.app.Fragment

/**
 * Common parent of the fragments.
 */
open class BaseFragment : Fragment() {

    /**
     * Asks from the fragment itself, so the answer reaches this fragment's
     * onRequestPermissionsResult.
     */
    fun requestForPermission(permission: String, requestCode: Int) {
        requestPermissions(arrayOf(permission), requestCode)
    }
}
