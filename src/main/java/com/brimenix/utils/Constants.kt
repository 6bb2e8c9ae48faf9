package com.brimenix.utils

/**
 * App wide constants: request codes, intent and body keys, header names and delays.
 */
class Constants {

    companion object {

        // Request codes for permissions and activity results. They stay below 0xFFFF, as the
        // support FragmentActivity requires, and apart from the literal codes the screens use
        // themselves (1 for the signature screen, 121 for the camera permission).
        const val PERMISSION_LOCATION_SERVICES = 201
        const val ADD_PRODUCT = 202
        const val CREATE_FAMILY_MEMBER_FRAGMENT = 203
        const val CREATE_ORDER_FRAGMENT = 204
        const val SCANNER_FRAGMENT = 205
        const val TAKE_PICTURE_FROM_CAMERA = 206

        // Delays in milliseconds
        const val BACK_PRESSED_TIME = 2000L
        const val QUARTER_SECOND_DELAY = 250L

        // Request headers
        const val CONTENT_TYPE = "Content-Type"
        const val CONTENT_TYPE_JSON = "application/json"
        const val AUTHORIZATION = "Authorization"
        const val BEARER = "Bearer "

        // The login answer's accountStatus of an agent who may work (compared ignoring case)
        const val ACTIVE = "ACTIVE"

        // Keys of the login request body
        const val EMAIL_ID = "email"
        const val PASSWORD = "password"

        // Intent extra keys
        const val CUSTOMER_ID = "customerId"
        const val LOCATION_ID = "locationId"

        // Actions of the agent tracking service
        const val STARTFOREGROUND_ACTION = "com.brimenix.action.startforeground"
        const val STOPFOREGROUND_ACTION = "com.brimenix.action.stopforeground"
    }
}
