/*
 * Drives MainActivity under Robolectric and checks the shadow application's records. Creating the
 * activity must ask for SEND_SMS. The button must start SmsGatewayService when ServiceState says
 * it is stopped, and stop it when it says running.
 */
package com.bralavik.smsgatewaylocal

import android.Manifest
import android.view.ViewGroup
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {

    @After
    fun resetState() {
        // ServiceState.isRunning outlives a single test in the same process, so it is put back to
        // false after each one.
        ServiceState.isRunning = false
    }

    @Test
    fun buttonStartsOrStopsTheServiceAndSendSmsIsAsked() {
        val app = shadowOf(RuntimeEnvironment.getApplication())
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        assertEquals(Manifest.permission.SEND_SMS, shadowOf(activity).lastRequestedPermission.requestedPermissions.single())
        val button = activity.findViewById<ViewGroup>(android.R.id.content)!!.getChildAt(0)

        button.performClick()
        assertEquals(SmsGatewayService::class.java.name, app.nextStartedService.component!!.className)

        ServiceState.isRunning = true
        button.performClick()
        assertEquals(SmsGatewayService::class.java.name, app.nextStoppedService.component!!.className)
    }
}
