/*
 * Process-wide running flag, volatile so other threads see the service's latest write.
 */
package com.bralavik.smsgatewaylocal

object ServiceState {

    @Volatile
    var isRunning: Boolean = false
}
