/*
 * Appends diagnostics to two size-capped files in App.ctx.dataDir: stack traces in hata.log and
 * player notes in oynatici.log.
 */
package com.seltator.desktop

import com.seltator.player.BuildConfig
import java.io.File
import java.time.LocalDateTime
import java.time.LocalTime

object CrashLog {
    /**
     * A getter, so the path is built from App.ctx each time it is read.
     */
    private val file: File get() = File(App.ctx.dataDir, "hata.log")

    /** Oynatıcı işleyişinin izini oynatici.log'a ekler; dosya 64 000 baytı aşınca baştan başlar. */
    fun note(msg: String): Result<Unit> = runCatching {
        val f = File(App.ctx.dataDir, "oynatici.log")
        if (f.length() > 64_000) f.delete()
        f.appendText("${LocalTime.now().withNano(0)} $msg\n")
    }

    /**
     * Errors come back in the Result instead of being thrown.
     */
    fun write(t: Throwable): Result<Unit> = runCatching {
        val f = file
        // The size is checked before appending, so one entry can push the file past the cap until
        // the next write deletes it.
        if (f.length() > 512_000) f.delete() // sınırsız büyümesin
        f.appendText("---- ${LocalDateTime.now()} ${BuildConfig.VERSION_NAME}\n${t.stackTraceToString()}\n")
    }
}
