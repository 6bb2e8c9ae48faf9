package com.brimenix.utils

import android.content.Context
import android.content.SharedPreferences

/**
 * The app's key/value store (SharedPreferences): client id, signed-in agent, token and login.
 */
class AppLocalStorage private constructor(context: Context) {

    private val preferences: SharedPreferences =
        context.applicationContext.getSharedPreferences(PREF_FILE_NAME, Context.MODE_PRIVATE)

    /**
     * The stored text, or defValue ("" unless given) when the key is absent.
     */
    fun getString(key: String, defValue: String = ""): String {
        return preferences.getString(key, defValue) ?: defValue
    }

    fun setString(key: String, value: String?) {
        preferences.edit().putString(key, value).apply()
    }

    /**
     * Removes every stored value.
     */
    fun clear() {
        preferences.edit().clear().apply()
    }

    companion object {

        private const val PREF_FILE_NAME = "brimenix_preferences"

        const val PREF_CID = "pref_cid"
        const val PREF_USER_ID = "pref_user_id"
        const val PREF_USER_TOKEN = "pref_user_token"
        const val PREF_USER_TYPE = "pref_user_type"
        const val PREF_ACCOUNT_STATUS = "pref_account_status"
        const val PREF_EMAIL = "pref_email"
        const val PREF_PASSWORD = "pref_password"

        /**
         * A light wrapper over the application's preferences, which the platform itself caches;
         * so a new application (as in each test) never sees a stale store.
         */
        fun getInstance(context: Context): AppLocalStorage {
            return AppLocalStorage(context)
        }
    }
}
