/*
 * Holds build constants; the remote and update addresses can be overridden with the
 * seltator.remote and seltator.update system properties.
 */
package com.seltator.player

object BuildConfig {
    val REMOTE_URL: String = System.getProperty("seltator.remote") ?: "https://remote.example"

    val UPDATE_URL: String = System.getProperty("seltator.update") ?: "https://updates.example"

    const val VERSION_NAME = "1.0.0-windows"
    const val VERSION_CODE = 1

    const val DEBUG = false
}
