/*
 * Finds and downloads subtitles for the playing item through the remote server, and keeps them as
 * .srt files in a cache folder under the app's files directory. target builds the search fields
 * from Repo. search posts those fields with the identity code and token and maps the returned
 * items. file fetches one subtitle by id unless a non-empty copy is already cached. shifted writes
 * a time-shifted copy next to the source, trim limits the folder size, and every network call goes
 * through post.
 */
package com.seltator.player.data

import android.content.Context
import com.seltator.player.BuildConfig
import java.io.File
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import org.json.JSONObject

/**
 * İnternetten altyazı indir. Sunucu üzerinden; indirilen altyazılar yerel önbellekte tutulur
 * (tekrar indirilmez).
 */
object OnlineSubs {

    /**
     * Trailing slashes are removed so the endpoint paths, which start with a slash, never produce
     * a double slash.
     */
    private val base: String get() = BuildConfig.REMOTE_URL.trimEnd('/')

    class SubsError(msg: String) : Exception(msg)
    class Sub(val id: Long, val release: String, val downloads: Int, val hearingImpaired: Boolean, val machine: Boolean)

    /** Arama için oynatılan içeriğin adı/yılı/tmdb/sezon/bölümünü çıkar. */
    class Target(val name: String, val year: Int, val tmdb: Int, val season: Int, val episode: Int)

    fun target(p: Playable): Target {
        // A series match takes precedence, and only then do season and episode come from the
        // playable.
        val s = p.series?.let { k -> Repo.allSeries.firstOrNull { it.key == k } }
        return if (s != null) Target(clean(s.name), s.year, s.tmdb, p.season, p.episode)
        else Repo.allMovies.firstOrNull { it.key == p.key }.let {
            // With no movie match, the playable's title is used and year and tmdb become 0; season
            // and episode are always 0 on this branch.
            Target(clean(it?.name ?: p.title), it?.year ?: 0, it?.tmdb ?: 0, 0, 0)
        }
    }

    // "AR: Robin Hood (2010)" / "Matrix 4K (2023)" -> temiz ad
    private fun clean(s: String): String =
        s.replace(Regex("^\\s*[A-Za-z]{2,4}\\s*[:|\\-]\\s*"), "")
            .replace(Regex("[\\(\\[].*?[\\)\\]]"), " ")
            .replace(Regex("\\b(4K|UHD|FHD|HD|SD|1080p|720p)\\b", RegexOption.IGNORE_CASE), " ")
            .replace(Regex("\\s+"), " ").trim()

    /** Aramayı sunucudan iste; hata durumunda sunucunun mesajını fırlat. */
    fun search(ctx: Context, t: Target, lang: String = "tr"): List<Sub> {
        val id = Remote.identity(ctx)
        val body = JSONObject().put("code", id.code).put("token", id.token)
            .put("lang", lang).put("name", t.name).put("year", t.year).put("tmdb", t.tmdb)
            .put("season", t.season).put("episode", t.episode)
        val (code, resp) = post("$base/api/subs/search", body.toString())
        // A body that is empty or is not JSON, including an empty error stream, fails here
        // whatever the status code.
        val obj = runCatching { JSONObject(String(resp)) }.getOrNull() ?: throw SubsError("Sunucu cevap vermedi.")
        // A 2xx status is not enough; the server must also send ok true, otherwise its error text
        // is shown.
        if (code !in 200..299 || !obj.optBoolean("ok")) throw SubsError(obj.optString("error").ifBlank { "Altyazı aranamadı." })
        val arr = obj.optJSONArray("items") ?: return emptyList()
        // Entries that are not objects are skipped, and items whose id is missing or not positive
        // are dropped after mapping.
        return (0 until arr.length()).mapNotNull { i ->
            val o = arr.optJSONObject(i) ?: return@mapNotNull null
            Sub(o.optLong("id"), o.optString("release"), o.optInt("downloads"), o.optBoolean("hi"), o.optBoolean("ai"))
        }.filter { it.id > 0 }
    }

    private fun dir(ctx: Context): File = File(ctx.filesDir, "subs").apply { mkdirs() }

    /** İndir + önbellekte tut. Önbellekteyse ağa çıkmaz. */
    fun file(ctx: Context, subId: Long): File {
        val f = File(dir(ctx), "$subId.srt")
        // A zero-length file counts as absent, so an empty write is downloaded again.
        if (f.exists() && f.length() > 0L) return f
        val id = Remote.identity(ctx)
        val body = JSONObject().put("code", id.code).put("token", id.token).put("id", subId)
        val (code, data) = post("$base/api/subs/get", body.toString())
        if (code !in 200..299) {
            val msg = runCatching { JSONObject(String(data)).optString("error") }.getOrNull()
            throw SubsError(msg?.takeIf { it.isNotBlank() } ?: "Altyazı indirilemedi.")
        }
        // The body is written unchanged, and trim runs after the write, so the new file is among
        // the newest kept.
        f.writeBytes(data); trim(ctx); return f
    }

    /** Senkron kaydırma: tüm zaman damgalarını ms kadar öteler, yeni dosya döndürür (önbelleklenir). */
    fun shifted(ctx: Context, src: File, offsetMs: Int): File {
        if (offsetMs == 0) return src
        // The offset goes into the name, so 12.srt shifted by -500 becomes 12_-500.srt.
        val out = File(dir(ctx), "${src.nameWithoutExtension}_${offsetMs}.srt")
        if (out.exists()) return out
        val re = Regex("(\\d{1,2}):(\\d{2}):(\\d{2})[,.](\\d{3})")
        val text = src.readText().lines().joinToString("\n") { line ->
            if (!line.contains("-->")) line else re.replace(line) { m ->
                val (h, mi, s, ms) = m.destructured
                // Example: 01:00:02,500 with offset -3000 gives 3599500 ms, formatted as
                // 00:59:59,500; negative results are clamped to 00:00:00,000.
                val tot = ((h.toLong() * 60 + mi.toLong()) * 60 + s.toLong()) * 1000 + ms.toLong() + offsetMs
                val t = tot.coerceAtLeast(0)
                "%02d:%02d:%02d,%03d".format(t / 3600000, (t / 60000) % 60, (t / 1000) % 60, t % 1000)
            }
        }
        // Earlier shifted copies of the same source are deleted before writing, so only the latest
        // offset is kept per subtitle.
        dir(ctx).listFiles { f -> f.name.startsWith(src.nameWithoutExtension + "_") }?.forEach { it.delete() }
        out.writeText(text)
        return out
    }

    private fun trim(ctx: Context) {
        val files = dir(ctx).listFiles() ?: return
        // Keeps the 60 most recently modified files, and shifted copies count toward that limit.
        files.sortedByDescending { it.lastModified() }.drop(60).forEach { it.delete() }
    }

    private fun post(url: String, json: String): Pair<Int, ByteArray> {
        val c = URL(url).openConnection() as HttpURLConnection
        // Any IOException, from connecting through reading, becomes a SubsError with a fixed
        // message, and the connection is always disconnected.
        return try {
            c.connectTimeout = 10_000; c.readTimeout = 30_000
            c.requestMethod = "POST"; c.doOutput = true
            c.setRequestProperty("Content-Type", "application/json; charset=utf-8")
            c.outputStream.use { it.write(json.toByteArray(Charsets.UTF_8)) }
            val code = c.responseCode
            // A missing error stream yields an empty array, which callers then treat as an
            // unreadable reply.
            val data = (if (code in 200..299) c.inputStream else c.errorStream)?.use { it.readBytes() } ?: ByteArray(0)
            Pair(code, data)
        } catch (e: IOException) { throw SubsError("Sunucuya ulaşılamadı. İnternet bağlantını kontrol et.") }
        finally { c.disconnect() }
    }
}
