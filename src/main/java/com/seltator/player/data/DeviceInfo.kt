/*
 * Model label from COMPUTERNAME, falling back to "PC"; sdk is zero.
 */
package com.seltator.player.data

/** Device info for the Windows build. */
object DeviceInfo {
    val model: String get() { val pc = System.getenv("COMPUTERNAME") ?: "PC"; return "Windows PC · $pc" }
    const val sdk = 0
}
