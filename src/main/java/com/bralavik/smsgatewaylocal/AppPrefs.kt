package com.bralavik.smsgatewaylocal

import android.content.Context

/**
 * The gateway's settings, from the app's SharedPreferences, with defaults for a first start.
 */
class AppPrefs(context: Context) {

    private val prefs = context.getSharedPreferences("sms_gateway_prefs", Context.MODE_PRIVATE)

    val port: Int
        get() = prefs.getInt("port", 8080)

    val username: String
        get() = prefs.getString("username", null) ?: "admin"

    val password: String
        get() = prefs.getString("password", null) ?: "admin123"
}
