/*
 * Installs a newer desktop build. It asks UPDATE_URL for desktop.json ({"versionCode", "url"}),
 * and when that code is above VERSION_CODE downloads the installer into the cache dir, starts it
 * and closes the app. Otherwise it says the app is up to date. A failure is said and kept in
 * prefs.updateError.
 */
package com.seltator.desktop

import com.seltator.player.BuildConfig
import com.seltator.player.data.Http
import java.io.File
import java.util.concurrent.CancellationException
import kotlin.system.exitProcess
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONObject

object Updater {
    fun install() {
        App.say("Güncelleme denetleniyor…")
        App.scope.launch {
            val prefs = App.prefs
            try {
                val setup = withContext(Dispatchers.IO) { download() }
                if (setup == null) { App.say("Uygulama güncel (${BuildConfig.VERSION_NAME})"); return@launch }
                App.say("Güncelleme kuruluyor…")
                withContext(Dispatchers.IO) { ProcessBuilder(setup.absolutePath).start() }
                Vlc.release()
                exitProcess(0)
            } catch (e: Exception) {
                if (e is CancellationException) throw e
                val m = "Güncelleme yapılamadı: ${e.message}"
                prefs.updateError = m
                App.say(m)
            }
        }
    }

    /** Sunucuda daha yeni sürüm varsa kurucusunu indirip döndürür; yoksa null. */
    private fun download(): File? {
        val prefs = App.prefs
        prefs.updateCheckedAt = System.currentTimeMillis()
        val o = JSONObject(Http.text(BuildConfig.UPDATE_URL.trimEnd('/') + "/desktop.json"))
        val code = o.optInt("versionCode")
        if (code <= BuildConfig.VERSION_CODE) return null
        val url = o.getString("url")
        val f = File(App.ctx.cacheDir, url.substringBefore('?').substringAfterLast('/').ifBlank { "seltator-setup" })
        Http.open(url).use { input -> f.outputStream().use { input.copyTo(it) } }
        f.setExecutable(true)
        prefs.updateReadyCode = code
        prefs.updateError = null
        return f
    }
}
