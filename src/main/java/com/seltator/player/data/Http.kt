/*
 * Fetches HTTP resources as UTF-8 text or as a stream and posts JSON, sending the same User-Agent
 * on every request. text() reads the whole body of open(), which retries openOnce() on I/O
 * failures with a growing wait but rethrows a non-2xx status at once. openOnce() follows redirects
 * itself and unwraps gzip bodies. The caller owns the stream returned by open() and must close it.
 */
package com.seltator.player.data

import java.io.BufferedInputStream
import java.io.IOException
import java.io.InputStream
import java.net.HttpURLConnection
import java.net.URL
import java.util.zip.GZIPInputStream

object Http {
    const val UA = "SeltatorPlayer/1.0 (Android TV)"

    // Tek bağlantı denemesi: yönlendirmeleri elle izler (en çok 5), gzip gövdeyi
    // ilk iki bayttan tanıyıp çözer.
    private fun openOnce(
        url: String,
        connectMs: Int,
    ): InputStream {
        var current = url
        var redirects = 0
        while (true) {
            val c = URL(current).openConnection() as HttpURLConnection
            c.connectTimeout = connectMs
            c.readTimeout = 60000
            // Automatic following is off so that every hop passes through the loop below and is
            // counted.
            c.instanceFollowRedirects = false
            c.setRequestProperty("User-Agent", UA)
            c.setRequestProperty("Accept-Encoding", "gzip")
            val code = c.responseCode
            // A sixth consecutive 3xx is not followed. It falls through to the non-2xx check and
            // is thrown as a status error, so it is never retried.
            if (code in 300..399 && redirects < 5) {
                // Location bağıl olabilir; geçerli adrese göre çözülür.
                val loc = c.getHeaderField("Location") ?: throw IOException("HTTP $code")
                current = URL(URL(current), loc).toString()
                c.disconnect()
                redirects++
                continue
            }
            if (code !in 200..299) {
                c.disconnect()
                throw HttpStatusException("Sunucu HTTP $code döndürdü")
            }
            val raw = BufferedInputStream(c.inputStream, 65536)
            // The 64 KB buffer keeps the two peeked bytes, so reset() hands them back to whichever
            // reader is returned.
            raw.mark(2)
            val b1 = raw.read()
            val b2 = raw.read()
            raw.reset()
            // İlk iki bayt gzip imzasıysa (1f 8b) akış açılarak döndürülür.
            return if (b1 == 0x1f && b2 == 0x8b) BufferedInputStream(GZIPInputStream(raw, 65536), 65536) else raw
        }
    }

    // Tek denemelik JSON POST; yeniden deneme yapmaz.
    fun postJson(
        url: String,
        json: String,
    ): String {
        val c = URL(url).openConnection() as HttpURLConnection
        try {
            c.connectTimeout = 10000
            c.readTimeout = 15000
            c.requestMethod = "POST"
            c.doOutput = true
            c.setRequestProperty("User-Agent", UA)
            c.setRequestProperty("Content-Type", "application/json; charset=utf-8")
            c.outputStream.use { it.write(json.toByteArray(Charsets.UTF_8)) }
            val code = c.responseCode
            // On failure the error body is still read, so the connection is drained before the
            // throw. A missing error stream yields an empty string.
            val text = (if (code in 200..299) c.inputStream else c.errorStream)?.use { String(it.readBytes(), Charsets.UTF_8) } ?: ""
            if (code !in 200..299) throw HttpStatusException("Sunucu HTTP $code döndürdü")
            return text
        } finally {
            c.disconnect()
        }
    }

    // Sunucunun 2xx dışı yanıtı; ağ hatalarından ayrı tutulur ve yeniden denenmez.
    private class HttpStatusException(
        msg: String,
    ) : IOException(msg)

    // tries: deneme sayısı; connectMs: bağlantı zaman aşımı.
    fun text(
        url: String,
        tries: Int = 3,
        connectMs: Int = 15000,
    ): String {
        var attempt = 0
        while (true) {
            try {
                // open() runs its own retry loop, so each outer attempt here can itself make up to
                // `tries` connection attempts.
                return open(url, tries, connectMs).use { String(it.readBytes(), Charsets.UTF_8) }
            } catch (e: HttpStatusException) {
                // HTTP durum hatası yeniden denemeyle düzelmez.
                throw e
            } catch (e: IOException) {
                // A status error never reaches this branch, because the catch above rethrows it.
                // Only network-level failures count toward `tries`.
                if (++attempt >= tries) throw e
                Thread.sleep(500L * attempt * attempt)
            }
        }
    }

    // tries: deneme sayısı (denemeler arasında artan bekleme); connectMs: bağlantı zaman aşımı.
    fun open(
        url: String,
        tries: Int = 3,
        connectMs: Int = 15000,
    ): InputStream {
        var attempt = 0
        while (true) {
            try {
                return openOnce(url, connectMs)
            } catch (e: HttpStatusException) {
                // HTTP durum hatası yeniden denemeyle düzelmez.
                throw e
            } catch (e: IOException) {
                if (++attempt >= tries) throw e
                // The wait is 500 ms times the attempt number squared. With tries = 3 it waits 500
                // ms, then 2000 ms, and the third failure is thrown.
                Thread.sleep(500L * attempt * attempt)
            }
        }
    }
}
