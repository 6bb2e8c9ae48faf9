/*
 * Shared constants live in one Kotlin object singleton: a tag string, a timeout number, base
 * service hosts, integer request codes and string keys, all read-only vals with no methods.
 */
package com.brimenix.wsutils

object WSUtils {

    val TAG = "HealthFieldAgent"
    val CONNECTION_TIMEOUT = 125L

    /**
     * Each host string ends without a trailing slash, so code that appends a path must supply its
     * leading slash.
     */
    val BASE_ADMIN_URL = "https://admin.vendor.example"
    val BASE_COMMERCE_URL = "https://commer-api.vendor.example"
    val BASE_SSO_URL = "https://sso-api.vendor.example"
    val BASE_WEB_URL = "https://stageweb.vendor.example"
    val BASE_SEARCH_URL = "https://search-api.vendor.example"
    val BASE_PAYMENT_URL = "https://payment-api.vendor.example"

    /**
     * Codes 100 to 118 run in sequence, while REQ_FOR_GET_USER_DEVICES jumps to 157.
     */
    val REQ_FOR_CREATE_CLIENT = 100
    val REQ_FOR_LOGIN = 101
    val REQ_FOR_GET_ORDERS_LIST = 102
    val REQ_FOR_GET_ORDERS_DETAILS = 103
    val REQ_FOR_GET_CUSTOMER_DETAILS = 104
    val REQ_FOR_BARCODE = 105
    val REQ_FOR_ORDER_BACKEND_STATUS = 106
    val REQ_FOR_SEARCH_PRODUCT = 107
    val REQ_FOR_ADD_PRODUCT = 108
    val REQ_FOR_GET_CUSTOMER_FAMILY_LIST = 109
    val REQ_FOR_ADD_CUSTOMER_FAMILY = 110
    val REQ_FOR_CREATE_NEW_ORDER = 111
    val REQ_FOR_DELETE_PRODUCT = 112
    val REQ_FOR_CREATE_LOCATION = 113
    val REQ_FOR_UPDATE_LOCATION = 114
    val REQ_FOR_GET_FEATURED_PACKAGES = 115
    val REQ_FOR_GET_FEATURED_DIAGNOSTIC_TESTS = 116
    val REQ_FOR_UPLOAD_ATTACHEMENT = 117
    val REQ_FOR_UPDATE_PAYMENT_STATUS = 118
    val REQ_FOR_GET_USER_DEVICES = 157

    /**
     * Values 108 to 118 in this group are the same numbers as in the group above; only 119 and 120
     * are new.
     */
    val REQ_FOR_GET_CUST_CREDIT_POINTS = 108
    val REQ_FOR_GET_USER_PROFILES = 109
    val REQ_FOR_GET_CUSTOMER_DATA_USAGE = 110
    val REQ_FOR_CREATE_USER_PROFILE = 111
    val REQ_FOR_RESEND_OTP = 112
    val REQ_FOR_FORGOT_PASSWORD = 113
    val REQ_FOR_RESET_PASSWORD = 114
    val REQ_FOR_USER_PROFILE = 115
    val REQ_FOR_CREATE_JWC_TOKEN = 116
    val REQ_FOR_PETITION = 117
    val REQ_FOR_VALIDATE_COUPON_CODE = 118
    val REQ_FOR_UPDATE_USED_COUPON_CODE = 119
    val REQ_FOR_GENERATE_COUPON_CODE = 120

    /**
     * Constant names need not match their strings: ACCOUNT_TYPE maps to "type", not "accountType".
     */
    val NAME = "name"
    val CID = "cid"
    val ID = "id"
    val USER_ID = "userId"
    val TOKEN = "token"
    val ACCOUNT_STATUS = "accountStatus"
    val ACCOUNT_TYPE = "type"
    val BARCODE = "barcode"
    val USER_TYPE = "userType"
    val ORDER_BACKEND_STATUS = "orderBackendStatus"

}
