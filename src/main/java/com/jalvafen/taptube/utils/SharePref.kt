package com.jalvafen.taptube.utils

import android.content.Context

/**
 * The signed-in phone number; "-" while nothing is stored.
 */
class SharePref(context: Context) {
    private val prefs = context.getSharedPreferences("taptube", Context.MODE_PRIVATE)

    var phoneNumber: String?
        get() = prefs.getString("phoneNumber", "-")
        set(value) = prefs.edit().putString("phoneNumber", value).apply()
}
