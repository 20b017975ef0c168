/*
 * Holds build constants; the remote address can be overridden with the seltator.remote system
 * property.
 */
package com.seltator.player

object BuildConfig {
    val REMOTE_URL: String = System.getProperty("seltator.remote") ?: "https://remote.example"

    const val UPDATE_URL = "https://updates.example"

    const val VERSION_NAME = "1.0.0-windows"
    const val VERSION_CODE = 1

    const val DEBUG = false
}
