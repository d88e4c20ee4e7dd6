package com.bralavik.smsgatewaylocal

import android.content.Context
import org.json.JSONArray
import org.json.JSONObject
import java.io.File

/**
 * The gateway's log, one JSON string a line in the app's private files, so it outlasts a restart
 * of the service.
 */
object LogStore {

    private const val FILE_NAME = "gateway_logs.txt"

    // Synchronized: the server's request threads add lines at the same time.
    @Synchronized
    fun add(context: Context, message: String) {
        File(context.filesDir, FILE_NAME).appendText(JSONObject.quote(message) + "\n")
    }

    @Synchronized
    fun getAll(context: Context): JSONArray {
        val file = File(context.filesDir, FILE_NAME)
        if (!file.exists()) return JSONArray()
        return JSONArray(file.readLines().joinToString(",", "[", "]"))
    }
}
