/*
 * Shows a single button that starts or stops SmsGatewayService, choosing by
 * ServiceState.isRunning. On creation it asks for SEND_SMS if that permission is not yet granted.
 * onResume relabels the button from that shared flag each time the activity returns, since the
 * service may have changed state while the activity was hidden.
 */
package com.bralavik.smsgatewaylocal

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Bundle
import android.widget.Button

class MainActivity : Activity() {

    private lateinit var toggleButton: Button

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // SmsSender refuses every send until the user grants SEND_SMS.
        if (checkSelfPermission(Manifest.permission.SEND_SMS) != PackageManager.PERMISSION_GRANTED) {
            requestPermissions(arrayOf(Manifest.permission.SEND_SMS), REQUEST_SEND_SMS)
        }
        toggleButton = Button(this).apply { setOnClickListener { toggleService() } }
        // The button is the whole content view, so tests reach it as the first child of
        // android.R.id.content.
        setContentView(toggleButton)
    }

    override fun onResume() {
        super.onResume()
        updateButton(ServiceState.isRunning)
    }

    private fun toggleService() {
        val running = ServiceState.isRunning
        val intent = Intent(this, SmsGatewayService::class.java)
        if (running) stopService(intent) else startForegroundService(intent)
        // The service starts or stops after this returns, so the label shows the state asked for.
        updateButton(!running)
    }

    private fun updateButton(running: Boolean) {
        toggleButton.setText(if (running) R.string.stop_service else R.string.start_service)
    }

    companion object {
        private const val REQUEST_SEND_SMS = 1
    }
}
