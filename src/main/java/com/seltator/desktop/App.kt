/*
 * Holds the desktop app's shared Compose state and drives startup and refresh. start syncs with
 * the server, checks the lock, then routes to Setup or calls load. load runs Repo.load, reports
 * the result, bumps catalog and moves to Home. loop repeats the sync every five minutes.
 * Navigation is a private screen stack that always keeps at least one entry. All coroutines share
 * one supervisor scope on Main, so one failing child does not cancel the others.
 */
package com.seltator.desktop

import android.content.Context
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.awt.ComposeWindow
import com.seltator.player.data.License
import com.seltator.player.data.Prefs
import com.seltator.player.data.Remote
import com.seltator.player.data.Repo
import com.seltator.player.data.SourceConfig
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Tüm durum burada. mutableStateOf sayesinde ekranlar durum değişince kendiliğinden
 * yeniden çizilir.
 */
object App {
    val ctx: Context = Context()
    val prefs: Prefs by lazy { Prefs(ctx) }
    val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main)

    // Ekran yığını -- geri tuşu için.
    private val stack = mutableStateListOf<Screen>(Screen.Start)
    /**
     * Safe to call last() because back never pops the final entry and reset always adds one after
     * clearing.
     */
    val screen: Screen get() = stack.last()

    fun go(s: Screen) { stack.add(s) }

    fun back() {
        if (stack.size > 1) stack.removeAt(stack.lastIndex)
    }

    fun reset(s: Screen) {
        stack.clear()
        stack.add(s)
    }

    var status by mutableStateOf("Hazırlanıyor…")
    var error by mutableStateOf<String?>(null)
    var toast by mutableStateOf<String?>(null)

    /** Yükleme her bittiğinde artar. */
    var catalog by mutableStateOf(0)
    var fullscreen by mutableStateOf(false)

    /** Pencere tutamacı. */
    var window: ComposeWindow? = null

    private var toastJob: Job? = null

    fun say(msg: String) {
        toast = msg
        toastJob?.cancel()
        // Cancelling the previous timer stops an older call from clearing a newer message. Two
        // calls 1 s apart keep the second toast up for 2.6 s.
        toastJob = scope.launch {
            delay(2600)
            toast = null
        }
    }

    /** Açılış: önce eşitleme ve lisans, sonra kaynak seçimi veya yükleme. */
    fun start() = scope.launch {
        status = "Bağlanıyor…"
        // Sync failures are swallowed, so startup always reaches the lock check.
        withContext(Dispatchers.IO) { runCatching { Remote.sync(ctx) } }
        if (License.locked(ctx)) { reset(Screen.Locked); return@launch }
        val cfg = prefs.config
        if (cfg == null) reset(Screen.Setup) else load(cfg)
    }

    fun load(cfg: SourceConfig) = scope.launch {
        error = null
        reset(Screen.Start)
        status = "Liste yükleniyor…"
        try {
            Repo.load(ctx, cfg) { status = it }
            // A null message is sent after a successful load.
            withContext(Dispatchers.IO) { runCatching { Remote.reportError(ctx, null) } }
            // Screens reading catalog recompose after each successful load.
            catalog += 1
            reset(Screen.Home)
            autoplay()
        } catch (e: Exception) {
            // Cancellation is rethrown so cancelling the job is never shown as a load error.
            if (e is CancellationException) throw e
            val m = e.message ?: "Liste yüklenemedi"
            error = m
            withContext(Dispatchers.IO) { runCatching { Remote.reportError(ctx, m) } }
        }
    }

    /** JVM -Dseltator.autoplay=live:3 (kanal) veya movie:5 (film). "kind:index". */
    private fun autoplay() {
        val v = System.getProperty("seltator.autoplay") ?: return
        // "movie:5" gives 5. A missing or non-numeric suffix gives 0.
        val k = v.substringAfter(':').toIntOrNull() ?: 0
        // Any value not starting with "live" is treated as a movie. An out-of-range index plays
        // nothing.
        if (v.startsWith("live")) playChannels(Repo.allChannels, k)
        else Repo.allMovies.getOrNull(k)?.let { play(listOf(it.playable()), 0) }
    }

    /**
     * Arka plan döngüsü: beş dakikada bir sunucuyla eşitler; değişiklik varsa
     * ve oynatıcı açık değilse listeyi yeniden yükler.
     */
    fun loop() = scope.launch {
        while (isActive) {
            delay(5 * 60_000)
            val changed = withContext(Dispatchers.IO) {
                // A failed sync counts as no change.
                runCatching { Remote.sync(ctx) }.getOrDefault(false)
            }

            // While locked, continue skips reloading but keeps the loop polling.
            if (License.locked(ctx)) { reset(Screen.Locked); continue }
            val cfg = prefs.config
            // Reloading is skipped on the Player screen so playback is not interrupted.
            if (changed && cfg != null && screen != Screen.Player) load(cfg)
        }
    }
}
