/*
 * Wraps the raw text together with a java.net.URI parsed from it, so parse never throws: if
 * parsing fails, every accessor returns null, -1 or an empty list, while toString still returns
 * the original text. Path and query parameter values are decoded when read.
 */
package android.net

import java.net.URI
import java.net.URLDecoder
import java.net.URLEncoder

/**
 * android.net.Uri'nin java.net.URI üzerine kurulu bir alt kümesi.
 */
class Uri private constructor(private val raw: String, private val parsedUri: URI?) {

    val scheme: String? get() = parsedUri?.scheme
    val host: String? get() = parsedUri?.host
    val port: Int get() = parsedUri?.port ?: -1

    /**
     * Plus signs become %2B first because URLDecoder would turn them into spaces, so raw path /a+b
     * decodes to /a+b, not /a b.
     */
    val path: String? get() = parsedUri?.rawPath?.let { URLDecoder.decode(it.replace("+", "%2B"), "UTF-8") }

    val pathSegments: List<String> get() = path?.split('/')?.filter { it.isNotEmpty() } ?: emptyList()
    val lastPathSegment: String? get() = pathSegments.lastOrNull()

    val query: String? get() = parsedUri?.rawQuery

    fun getQueryParameter(name: String): String? {
        val q = parsedUri?.rawQuery ?: return null
        for (part in q.split('&')) {
            val i = part.indexOf('=')
            val k = if (i < 0) part else part.substring(0, i)
            if (URLDecoder.decode(k, "UTF-8") == name) {
                // Only the first matching key counts, and a key without '=' gives an empty string
                // rather than null.
                return if (i < 0) "" else URLDecoder.decode(part.substring(i + 1), "UTF-8")
            }
        }
        return null
    }

    override fun toString(): String = raw

    companion object {
        fun parse(s: String): Uri {
            // Spaces are pre-encoded because URI rejects them; any other failure becomes a null
            // parsed value.
            val uri = try { URI(s.trim().replace(" ", "%20")) } catch (e: Throwable) { null }
            return Uri(s, uri)
        }

        fun encode(s: String?): String? = s?.let { URLEncoder.encode(it, "UTF-8").replace("+", "%20") }
    }
}
