/*
 * Sends one text SMS and reports the outcome as a success flag paired with a message. It checks
 * the SEND_SMS permission, then rejects a blank phone or text, then splits the text into parts and
 * sends them as one multipart message, logging either success or the exception.
 */
package com.bralavik.smsgatewaylocal

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.telephony.SmsManager
import androidx.core.content.ContextCompat

object SmsSender {

    fun send(context: Context, phone: String, message: String): Pair<Boolean, String> {
        val hasPermission = ContextCompat.checkSelfPermission(
            context,
            Manifest.permission.SEND_SMS
        ) == PackageManager.PERMISSION_GRANTED

        if (!hasPermission) {
            return false to "SEND_SMS 权限未授予"
        }

        if (phone.isBlank() || message.isBlank()) {
            return false to "手机号或内容不能为空"
        }

        return try {
            val smsManager =
                context.getSystemService(SmsManager::class.java) ?: SmsManager.getDefault()

            val parts = smsManager.divideMessage(message)
            // The sent and delivery intents are null, so success here only means this call
            // returned without throwing.
            smsManager.sendMultipartTextMessage(phone, null, parts, null, null)

            LogStore.add(context, "发送成功 -> $phone | 内容：$message")
            true to "发送成功"
        } catch (e: Exception) {
            LogStore.add(context, "发送失败 -> $phone | 内容：$message | 错误：${e.message}")
            false to (e.message ?: "发送失败")
        }
    }
}
