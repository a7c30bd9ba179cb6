/*
 * Reads this device's display name and a site-local IPv4 address from system state on each call,
 * caching nothing.
 */
package com.fenraro.tv

import android.content.Context
import android.os.Build
import android.provider.Settings
import java.net.Inet4Address
import java.net.NetworkInterface

object Device {

    /**
     * A blank or unset device_name falls back to the hardware model.
     */
    fun name(context: Context): String =
        Settings.Global.getString(context.contentResolver, "device_name")?.takeIf { it.isNotBlank() }
            ?: Build.MODEL

    /** First site-local IPv4 address, preferring eth interfaces; null if none. */
    fun localAddress(): String? = try {
        // Interfaces whose names start with "eth" sort first, so their addresses win.
        NetworkInterface.getNetworkInterfaces().toList()
            .filter { it.isUp && !it.isLoopback && !it.isVirtual }
            .sortedBy { if (it.name.startsWith("eth")) 0 else 1 }
            .flatMap { it.inetAddresses.toList() }
            .firstOrNull { it is Inet4Address && it.isSiteLocalAddress }
            ?.hostAddress
    } catch (e: Exception) {
        // Any failure while enumerating interfaces means no address.
        null
    }
}
