/*
 * Loads images by URL through three tiers: an in-memory LRU map, then a disk file named by the
 * URL's MD5 hex digest, then an HTTP fetch. Decoded bitmaps are stored in memory, and small
 * downloads are also written to disk. A failure at any step yields null instead of throwing.
 */
package com.seltator.desktop

import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.toComposeImageBitmap
import java.io.File
import java.net.HttpURLConnection
import java.net.URL
import java.security.MessageDigest
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.jetbrains.skia.Image

/**
 * Kapak/poster indirme + disk önbelleği. Diskte birkez iner, sonra anlık gelir.
 */
object Images {
    /**
     * The map is access-ordered (third argument true), so even a get reorders entries and every
     * access needs the lock. Once the size passes 400, the least recently used entry is dropped.
     */
    private val mem = object : LinkedHashMap<String, ImageBitmap>(200, 0.75f, true) {
        override fun removeEldestEntry(e: MutableMap.MutableEntry<String, ImageBitmap>?) = size > 400
    }
    private val dir by lazy { File(App.ctx.cacheDir, "img").apply { mkdirs() } }

    suspend fun load(url: String): ImageBitmap? {
        synchronized(mem) { mem[url]?.let { return it } }
        return withContext(Dispatchers.IO) {
            runCatching {
                // The digest is 16 bytes, each written as two lowercase hex digits, giving a
                // 32-character file name.
                val key = MessageDigest.getInstance("MD5").digest(url.toByteArray())
                    .joinToString("") { "%02x".format(it) }
                val f = File(dir, key)
                val bytes = if (f.exists()) f.readBytes() else {
                    val c = (URL(url).openConnection() as HttpURLConnection).apply {
                        connectTimeout = 8000; readTimeout = 10000
                        setRequestProperty("User-Agent", "Mozilla/5.0 SeltatorPlayer")
                    }
                    val b = c.inputStream.use { it.readBytes() }
                    // Only bodies under 3,000,000 bytes are kept on disk. Larger ones are still
                    // decoded, but they are downloaded again after leaving memory.
                    if (b.size < 3_000_000) f.writeBytes(b)
                    b
                }
                Image.makeFromEncoded(bytes).toComposeImageBitmap()
            }.getOrNull().also { if (it != null) synchronized(mem) { mem[url] = it } }
        }
    }
}
