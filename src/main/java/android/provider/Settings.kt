/*
 * Answers the Android ID lookup on Windows by running reg query for the MachineGuid value under
 * the Cryptography key, then returning that GUID prefixed with win:.
 */
package android.provider

import java.io.BufferedReader
import java.io.InputStreamReader

/** Settings.Secure.ANDROID_ID → bilgisayara özgü kararlı bir kimlik (MachineGuid). */
object Settings {
    object Secure {
        @Suppress("UNUSED_PARAMETER")
        fun getString(cr: Any?, key: String): String? {
            // Any key other than ANDROID_ID yields null without starting a process.
            if (key != ANDROID_ID) return null
            // Any failure, such as reg failing to start, becomes null.
            return runCatching {
                val p = ProcessBuilder("reg", "query", "HKLM\\SOFTWARE\\Microsoft\\Cryptography", "/v", "MachineGuid")
                    .redirectErrorStream(true).start()
                val out = p.inputStream.bufferedReader().readText()
                p.waitFor()
                // If no line matches the pattern, the result is null; a GUID 1a2b-3c4d becomes
                // win:1a2b-3c4d.
                Regex("MachineGuid\\s+REG_SZ\\s+([0-9a-fA-F-]+)").find(out)?.groupValues?.get(1)
                    ?.let { "win:$it" }
            }.getOrNull()
        }

        const val ANDROID_ID = "android_id"
    }
}
