/*
 * Talks to an Xtream Codes server through its player_api.php endpoint, using the normalized server
 * address and the user's credentials. userInfo authenticates and caches the account. The live,
 * movies and series methods first fetch a category id-to-name map, then stream the item list
 * through Json.forEachObject and group items under category names in category order, dropping
 * empty groups. adultKeys builds up across these calls and is never cleared here. Series details
 * and the short EPG are parsed as whole JSON documents instead.
 */
package com.seltator.player.data

import android.util.Base64

import java.io.IOException
import java.net.URLEncoder
import java.util.Collections

import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

/**
 * Xtream Codes API istemcisi. Akış listeleri JSON'dan parça parça
 * (streaming) ayrıştırılır.
 */
class XtreamApi(server: String, private val user: String, private val pass: String, private val quick: Boolean = false) {
    /**
     * Computed once through normalize, so every URL built later shares this scheme-prefixed root
     * with no trailing slash or API path.
     */
    val base = normalize(server)

    /**
     * Only userInfo assigns this, so it stays null until a user_info response passes the auth
     * check.
     */
    var account: Account? = null
        private set
    /** Yetişkin işaretli kanal/film anahtarları. */
    val adultKeys: MutableSet<String> = Collections.synchronizedSet(HashSet())

    /**
     * Credentials go into query strings and path segments, so they are form-encoded here;
     * URLEncoder turns a space into '+'.
     */
    private fun enc(s: String) = URLEncoder.encode(s, "UTF-8")

    /**
     * A null action gives the bare user-info request. The extra text is appended raw, so callers
     * must begin it with '&'.
     */
    private fun api(action: String?, extra: String = "") =
        "$base/player_api.php?username=${enc(user)}&password=${enc(pass)}" +
            (if (action != null) "&action=$action" else "") + extra

    private fun userInfo(): JSONObject {
        val body = try {
            // In quick mode Http.text gets the extra arguments 1 and 8000; otherwise it uses its
            // defaults.
            JSONObject(if (quick) Http.text(api(null), 1, 8000) else Http.text(api(null)))
        } catch (e: JSONException) {
            // A body that is not JSON, such as an HTML page, becomes an IOException so callers
            // handle it like a network error.
            throw IOException("Sunucu Xtream yanıtı vermedi (adres doğru mu?)")
        }
        val ui = body.optJSONObject("user_info") ?: throw IOException("Sunucu Xtream yanıtı vermedi")
        // optString turns a numeric 1 into "1". Any other value, or a missing field, counts as
        // wrong credentials.
        if (ui.optString("auth") != "1") throw AuthException("Kullanıcı adı veya şifre hatalı")
        // The account is stored before returning, which lets account() dereference it with !!
        // afterwards.
        account = Account.parse(ui)
        return ui
    }

    /** Hesap bilgisini sunucudan yeniler ve döndürür. */
    fun account(): Account { userInfo(); return account!! }

    /** Kimlik doğrular; hesabın izin verdiği formatı döndürür (m3u8 > ts). */
    fun login(): String {
        val ui = userInfo()
        val status = ui.optString("status")
        // An empty status is accepted. Otherwise only "Active", in any letter case, passes;
        // "Expired" throws.
        if (status.isNotEmpty() && !status.equals("Active", true))
            throw AuthException("Hesap durumu: $status")
        val formats = ui.optJSONArray("allowed_output_formats")
        // m3u8 is chosen only if it is listed. A missing array, or one without m3u8, falls back to
        // ts.
        return if (formats != null && (0 until formats.length()).any { formats.optString(it) == "m3u8" })
            "m3u8" else "ts"
    }

    /**
     * Entries without category_id are skipped, and blank names become "Kategori <id>". A repeated
     * id overwrites the name but keeps its first position.
     */
    private fun categories(action: String): LinkedHashMap<String, String> {
        val map = LinkedHashMap<String, String>()
        Http.open(api(action)).use { s ->
            Json.forEachObject(s) { o ->
                o["category_id"]?.let { id -> map[id] = o["category_name"]?.trim()?.ifBlank { null } ?: "Kategori $id" }
            }
        }
        return map
    }

    /**
     * Empty lists are created up front, keyed by category name, so the result follows the server's
     * category order. Two categories with the same name share one list.
     */
    private fun <T> ordered(cats: Map<String, String>) = LinkedHashMap<String, MutableList<T>>().apply {
        cats.values.forEach { getOrPut(it) { mutableListOf() } }
    }
    /**
     * Categories that received no items are removed; the copy keeps the order.
     */
    private fun <T> nonEmpty(g: Map<String, List<T>>) = LinkedHashMap(g.filterValues { it.isNotEmpty() })
    /**
     * Parses through Double so "12.0" gives 12. Text that is not a number gives null, and the
     * caller then skips the item.
     */
    private fun String?.idOf() = this?.toDoubleOrNull()?.toInt()

    fun live(ext: String): LinkedHashMap<String, List<Channel>> {
        val cats = categories("get_live_categories")
        val groups = ordered<Channel>(cats)
        Http.open(api("get_live_streams")).use { s ->
            Json.forEachObject(s) { o ->
                val id = o["stream_id"].idOf() ?: return@forEachObject
                // A missing or unknown category goes to "Diğer". getOrPut adds that group after
                // all the known categories.
                val g = cats[o["category_id"]] ?: "Diğer"
                // The "x" prefix matches the channel key built below, so lookups in adultKeys can
                // use Channel.key directly.
                if (o["is_adult"] == "1") adultKeys.add("x$id")
                groups.getOrPut(g) { mutableListOf() }.add(
                    Channel(
                        key = "x$id",
                        name = o["name"]?.trim()?.ifBlank { null } ?: "Kanal $id",
                        logo = o["stream_icon"]?.ifBlank { null },
                        group = g,
                        url = "$base/live/${enc(user)}/${enc(pass)}/$id.$ext",
                        epgId = o["epg_channel_id"]?.ifBlank { null },
                        streamId = id,
                    )
                )
            }
        }
        return nonEmpty(groups)
    }

    /**
     * Matches years 1920 through 2049 and uses the first hit, so "2023-05-01" gives 2023.
     */
    private val yearRe = Regex("(19[2-9]\\d|20[0-4]\\d)")

    /**
     * A 10-point rating strictly between 0 and 10 wins and may use a decimal comma ("7,5" gives
     * 7.5). Otherwise rating_5based is doubled (3.5 gives 7.0). Exactly 10 or 5, or no usable
     * value, yields 0.
     */
    private fun rating(o: Map<String, String?>): Float {
        (o["rating"]?.replace(',', '.')?.toFloatOrNull())?.let { if (it > 0f && it < 10f) return it }
        (o["rating_5based"]?.toFloatOrNull())?.let { if (it > 0f && it < 5f) return it * 2f }
        return 0f
    }

    /**
     * A literal "null" string from the server is treated the same as a missing field.
     */
    private fun clean(s: String?) = s?.trim()?.takeIf { it != "null" }.orEmpty()

    /**
     * Fields are tried in order, and the first one containing a matching year wins; with no match
     * the result is 0.
     */
    private fun year(o: Map<String, String?>): Int =
        listOf(o["year"], o["releaseDate"], o["release_date"], o["releasedate"])
            .firstNotNullOfOrNull { yearRe.find(it ?: "")?.value?.toInt() }
            ?: 0

    /**
     * tmdb_id is consulted only when tmdb is empty. A non-numeric or non-positive result becomes
     * 0.
     */
    private fun tmdb(o: Map<String, String?>): Int =
        clean(o["tmdb"]).ifEmpty { clean(o["tmdb_id"]) }.toIntOrNull()?.takeIf { it > 0 } ?: 0

    fun movies(): LinkedHashMap<String, List<VodItem>> {
        val cats = categories("get_vod_categories")
        val groups = ordered<VodItem>(cats)
        Http.open(api("get_vod_streams")).use { s ->
            Json.forEachObject(s) { o ->
                val id = o["stream_id"].idOf() ?: return@forEachObject
                val g = cats[o["category_id"]] ?: "Diğer"
                // Missing or blank extensions default to mp4 for the playback URL.
                val ext = o["container_extension"]?.ifBlank { null } ?: "mp4"
                if (o["is_adult"] == "1") adultKeys.add("m$id")
                groups.getOrPut(g) { mutableListOf() }.add(
                    VodItem(
                        key = "m$id",
                        name = o["name"]?.trim()?.ifBlank { null } ?: "Film $id",
                        poster = o["stream_icon"],
                        group = g,
                        url = "$base/movie/${enc(user)}/${enc(pass)}/$id.$ext",
                        kind = VodKind.MOVIE,
                        seriesId = null,
                        rating = rating(o),
                        added = o["added"]?.toDoubleOrNull()?.toLong() ?: 0,
                        genre = clean(o["genre"]),
                        year = year(o),
                        tmdb = tmdb(o),
                    )
                )
            }
        }
        return nonEmpty(groups)
    }

    /** key "sID"; streamId olarak series_id tutulur. */
    fun series(): LinkedHashMap<String, List<VodItem>> {
        val cats = categories("get_series_categories")
        val groups = ordered<VodItem>(cats)
        // Holds last_modified keyed like item keys. It feeds both the item's added field and the
        // sort applied after parsing.
        val added = HashMap<String, Long>()
        Http.open(api("get_series")).use { s ->
            Json.forEachObject(s) { o ->
                val id = o["series_id"].idOf() ?: return@forEachObject
                val g = cats[o["category_id"]] ?: "Diğer"
                o["last_modified"]?.toDoubleOrNull()?.let { added["s$id"] = it.toLong() }
                groups.getOrPut(g) { mutableListOf() }.add(
                    VodItem(
                        key = "s$id",
                        name = o["name"]?.trim()?.ifBlank { null } ?: "Dizi $id",
                        poster = o["cover"],
                        group = g,
                        url = null,
                        kind = VodKind.SERIES,
                        seriesId = id,
                        rating = rating(o),
                        added = added["s$id"] ?: 0,
                        genre = clean(o["genre"]),
                        year = year(o),
                        tmdb = tmdb(o),
                        plot = clean(o["plot"]).take(400),
                    )
                )
            }
        }
        // en son güncellenen önce
        if (added.isNotEmpty()) groups.values.forEach { it.sortByDescending { v -> added[v.key] ?: 0 } }
        // Groups are sorted in place before empty ones are dropped, and items with no timestamp
        // rank as 0.
        return nonEmpty(groups)
    }

    fun seriesEpisodes(seriesId: Int): List<Episode> = seriesDetail(seriesId).episodes

    /** Dizi ayrıntısı: afiş/açıklama/künye + bölümler. */
    fun seriesDetail(seriesId: Int): SeriesDetail {
        // The whole response is read into memory rather than streamed.
        val o = JSONObject(Http.text(api("get_series_info", "&series_id=$seriesId")))
        val info = o.optJSONObject("info") ?: JSONObject()
        val out = ArrayList<Episode>()
        // Servers send episodes either as an object keyed by season number, where a non-numeric
        // key gives season 0, or as an array of season arrays, where index 0 means season 1.
        when (val eps = o.opt("episodes")) {
            is JSONObject -> eps.keys().forEach { sk -> eps.optJSONArray(sk)?.let { addEpisodes(out, it, sk.toIntOrNull() ?: 0) } }
            is JSONArray -> for (i in 0 until eps.length()) eps.optJSONArray(i)?.let { addEpisodes(out, it, i + 1) }
        }
        // The episode order from the server is discarded; episodes are sorted by season, then by
        // episode number.
        out.sortWith(compareBy({ it.season }, { it.number }))
        // Maps missing fields and the literal "null" to empty strings.
        fun s(k: String) = info.optString(k).let { if (it == "null") "" else it.trim() }
        // A rating of "0" is blanked. The year keeps the first four characters of releaseDate,
        // falling back to release_date.
        return SeriesDetail(
            plot = s("plot"),
            cast = s("cast"),
            director = s("director"),
            genre = s("genre"),
            rating = s("rating").let { if (it.isNotEmpty() && it != "0") it else "" },
            year = s("releaseDate").ifEmpty { s("release_date") }.take(4),
            cover = s("cover").ifEmpty { null },
            episodes = out,
        )
    }

    /** ~4 yaklaşan yayın. Boş olabilir. */
    fun shortEpg(streamId: Int): List<Program> {
        val o = JSONObject(Http.text(api("get_short_epg", "&stream_id=$streamId&limit=4")))
        val arr = o.optJSONArray("epg_listings") ?: return emptyList()
        val out = ArrayList<Program>()
        for (i in 0 until arr.length()) {
            val e = arr.optJSONObject(i) ?: continue
            // Timestamps are in seconds and are converted to milliseconds. Missing ones read as 0
            // and are skipped below.
            val start = e.optLong("start_timestamp") * 1000
            val stop = e.optLong("stop_timestamp") * 1000
            if (start <= 0 || stop <= 0) continue
            // Title and description arrive Base64-encoded. A blank description becomes null.
            out.add(Program(start, stop, b64(e.optString("title")), b64(e.optString("description")).takeIf { it.isNotBlank() }))
        }
        return out.sortedBy { it.start }
    }

    /**
     * If decoding throws IllegalArgumentException, the raw text is returned unchanged.
     */
    private fun b64(s: String) = try {
        String(Base64.decode(s, Base64.DEFAULT), Charsets.UTF_8).trim()
    } catch (e: IllegalArgumentException) { s }

    /**
     * Entries without an id are skipped. A missing episode_num falls back to the position plus
     * one, and a missing season falls back to seasonHint.
     */
    private fun addEpisodes(out: ArrayList<Episode>, arr: JSONArray, seasonHint: Int) {
        for (i in 0 until arr.length()) {
            val e = arr.optJSONObject(i) ?: continue
            val id = e.optString("id")
            if (id.isEmpty()) continue
            out.add(
                Episode(
                    key = "e$id",
                    title = e.optString("title").ifBlank { null } ?: "Bölüm ${e.optInt("episode_num", i + 1)}",
                    number = e.optInt("episode_num", i + 1),
                    season = e.optInt("season", seasonHint),
                    url = "$base/series/${enc(user)}/${enc(pass)}/$id." + (e.optString("container_extension").ifBlank { null } ?: "mp4"),
                )
            )
        }
    }

    companion object {
        /** "host:port/..." veya tam URL gelirse normalize eder. */
        fun normalize(server: String): String {
            var s = server.trim().trimEnd('/')
            if (!s.startsWith("http://", true) && !s.startsWith("https://", true)) s = "http://$s"
            listOf("/get.php", "/player_api.php", "/xmltv.php").firstOrNull { s.contains(it, true) }?.let {
                s = s.substring(0, s.indexOf(it, ignoreCase = true))
            }
            return s
        }
    }
}
