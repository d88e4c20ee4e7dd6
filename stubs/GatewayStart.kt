// The start's host: does what Android and the phone's user would do, under Robolectric, which
// stands in for Android here. It launches the app, serves HTTP until Enter, then stops the service.
package com.bralavik.smsgatewaylocal

import android.Manifest
import android.view.ViewGroup
import org.junit.Test
import org.junit.runner.JUnitCore
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import kotlin.system.exitProcess

@RunWith(RobolectricTestRunner::class)
class GatewayStart {

    @Test
    fun run() {
        val app = RuntimeEnvironment.getApplication()
        shadowOf(app).grantPermissions(Manifest.permission.SEND_SMS)
        SmsServiceStandIn.register()
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val button = activity.findViewById<ViewGroup>(android.R.id.content)!!.getChildAt(0)

        button.performClick()
        // Robolectric only records the intent from startForegroundService, unlike Android, which
        // would create the service and run onStartCommand, so the recorded intent is started here
        // by hand.
        val service = Robolectric.buildService(SmsGatewayService::class.java, shadowOf(app).nextStartedService)
            .create().startCommand(0, 1)
        println("Gateway on http://127.0.0.1:${AppPrefs(app).port}; press Enter to stop")
        readLine()

        button.performClick()
        if (shadowOf(app).nextStoppedService != null) service.destroy()
        println(LogStore.getAll(app).toString(2))
    }

    companion object {
        @JvmStatic
        fun main(args: Array<String>) {
            System.setProperty("robolectric.usePreinstrumentedJars", "false")
            val result = JUnitCore.runClasses(GatewayStart::class.java)
            result.failures.forEach { println(it.trace) }
            exitProcess(if (result.wasSuccessful()) 0 else 1)
        }
    }
}
