// Stand-in for the phone's SMS service, a device that Robolectric does not register: without it
// SmsManager.divideMessage throws "Sms is not supported". It answers as a phone with one SIM and
// does nothing else; ShadowSmsManager records what is sent.
package com.bralavik.smsgatewaylocal

import android.os.Binder
import com.android.internal.telephony.ISms
import org.robolectric.shadows.ShadowServiceManager
import java.lang.reflect.Proxy

object SmsServiceStandIn {

    private const val SIM_SUBSCRIPTION_ID = 1

    fun register() {
        val binder = Binder()
        val sms = Proxy.newProxyInstance(ISms::class.java.classLoader, arrayOf(ISms::class.java)) { _, method, _ ->
            when (method.name) {
                "asBinder" -> binder
                "getPreferredSmsSubscription" -> SIM_SUBSCRIPTION_ID
                "isImsSmsSupportedForSubscriber" -> false
                else -> null
            }
        } as ISms
        ShadowServiceManager.addBinderService("isms", ISms::class.java, sms)
    }
}
