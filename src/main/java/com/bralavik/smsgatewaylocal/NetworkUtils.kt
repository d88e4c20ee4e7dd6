package com.bralavik.smsgatewaylocal

import java.net.Inet4Address
import java.net.InetAddress
import java.net.NetworkInterface
import java.util.Collections

object NetworkUtils {

    fun getLocalIpAddress(): String {
        return try {
            val interfaces = Collections.list(NetworkInterface.getNetworkInterfaces())
            val allAddresses = interfaces.flatMap { networkInterface ->
                Collections.list(networkInterface.inetAddresses)
            }

            // The order follows interface enumeration, so with several networks up, the first
            // match wins.
            allAddresses
                .firstOrNull { address ->
                    !address.isLoopbackAddress && address is Inet4Address
                }
                ?.hostAddress
                ?: "127.0.0.1"
        } catch (e: Exception) {
            "127.0.0.1"
        }
    }
}
