/*
 * Foreground service that owns the HTTP server's lifetime. onCreate registers the notification
 * channel. Each start command shows an ongoing notification, marks ServiceState running and starts
 * the server once. onDestroy clears the flag and stops the server, and starts and stops are
 * recorded in LogStore.
 */
package com.bralavik.smsgatewaylocal

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.Service
import android.content.Intent
import android.os.IBinder
import androidx.core.app.NotificationCompat
import fi.iki.elonen.NanoHTTPD

class SmsGatewayService : Service() {

    private var server: SmsGatewayServer? = null

    override fun onCreate() {
        super.onCreate()
        createNotificationChannel()
    }

    override fun onBind(intent: Intent?): IBinder? = null

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // This needs the channel created in onCreate, and it runs on every start command, which
        // refreshes the shown address and port.
        startForeground(NOTIFICATION_ID, createNotification())
        ServiceState.isRunning = true
        startServerIfNeeded()
        // START_STICKY asks the system to recreate the service after it is killed.
        return START_STICKY
    }

    override fun onDestroy() {
        ServiceState.isRunning = false
        stopServerIfNeeded()
        super.onDestroy()
    }

    private fun startServerIfNeeded() {
        // Repeated start commands keep the running server instead of binding the port again.
        if (server != null) return

        val prefs = AppPrefs(this)
        val port = prefs.port

        try {
            server = SmsGatewayServer(this, port, prefs)
            // Opens the socket with NanoHTTPD's default read timeout on non-daemon threads, and a
            // bind failure such as a busy port lands in the catch.
            server?.start(NanoHTTPD.SOCKET_READ_TIMEOUT, false)
            LogStore.add(this, "本地服务启动成功：${NetworkUtils.getLocalIpAddress()}:$port")
        } catch (e: Exception) {
            LogStore.add(this, "本地服务启动失败：${e.message}")
            // Stopping the service leads to onDestroy, which resets the running flag that was set
            // just before.
            stopSelf()
        }
    }

    private fun stopServerIfNeeded() {
        try {
            server?.stop()
            LogStore.add(this, "本地服务已停止")
        } catch (_: Exception) {
        }
        // The field is cleared so a later start command builds a fresh server.
        server = null
    }

    private fun createNotificationChannel() {
        val channel = NotificationChannel(
            CHANNEL_ID,
            getString(R.string.foreground_channel_name),
            NotificationManager.IMPORTANCE_LOW
        ).apply {
            description = getString(R.string.foreground_channel_desc)
        }

        getSystemService(NotificationManager::class.java)?.createNotificationChannel(channel)
    }

    private fun createNotification(): Notification {
        return NotificationCompat.Builder(this, CHANNEL_ID)
            .setContentTitle(getString(R.string.foreground_title))
            .setContentText(
                "${getString(R.string.foreground_text)} ${NetworkUtils.getLocalIpAddress()}:${AppPrefs(this).port}"
            )
            .setSmallIcon(android.R.drawable.stat_notify_sync)
            .setOngoing(true)
            .build()
    }

    companion object {
        private const val CHANNEL_ID = "bralavik_sms_gateway_channel"
        private const val NOTIFICATION_ID = 2001
    }
}
