/*
 * Keeps the loaded playlist content in memory and serves it to the rest of the app. load tries the
 * configured source and its backup mirrors in order, using either the Xtream API or downloaded M3U
 * text. It stores the raw maps and then calls applyAdult, which builds the visible maps, the flat
 * lists and the channel index from them. An XMLTV guide and a per-stream short EPG cache hold
 * schedule data. signature records which configuration is in memory, and isLoadedFor compares
 * against it.
 */
package com.seltator.player.data

import android.content.Context
import android.util.Log
import java.io.IOException
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** Tek doğruluk kaynağı: parse edilen liste burada tutulur. */
object Repo {
    /**
     * Filtered views. applyAdult replaces them whole, so callers holding an old map keep the old
     * content.
     */
    var live: LinkedHashMap<String, List<Channel>> = linkedMapOf(); private set
    var movies: LinkedHashMap<String, List<VodItem>> = linkedMapOf(); private set
    var series: LinkedHashMap<String, List<VodItem>> = linkedMapOf(); private set
    /**
     * Holds the API of the last successful Xtream load, or null when content came from parsed M3U
     * text. canShortEpg and shortEpg depend on it.
     */
    var xtream: XtreamApi? = null
        private set
    var allChannels: List<Channel> = emptyList(); private set
    var allMovies: List<VodItem> = emptyList(); private set
    var allSeries: List<VodItem> = emptyList(); private set

    /** Ham (filtrelenmemiş) içerik; applyAdult filtreyi buradan uygular. */
    private var fullLive: Map<String, List<Channel>> = emptyMap()
    private var fullMovies: Map<String, List<VodItem>> = emptyMap()
    private var fullSeries: Map<String, List<VodItem>> = emptyMap()
    /**
     * Item keys the Xtream API marks as adult. Empty for M3U-parsed content, so only text checks
     * apply there.
     */
    private var adultKeys: Set<String> = emptySet()

    /**
     * Reads Adult.unlocked once per call. When locked, a group named as adult is dropped, and so
     * is any item whose key is in adultKeys or whose name is adult text. A group left empty is
     * also dropped. For example, a group of 3 channels with one adult key keeps 2 channels.
     */
    fun applyAdult() {
        val hide = !Adult.unlocked
        // Kilit kapalıysa yetişkin grupları ve öğeleri ayıklar; boş kalan grup atlanır.
        fun <T> pick(src: Map<String, List<T>>, key: (T) -> String, name: (T) -> String): LinkedHashMap<String, List<T>> {
            if (!hide) return LinkedHashMap(src)
            val out = LinkedHashMap<String, List<T>>()
            for ((g, l) in src) {
                if (Adult.isAdultText(g)) continue
                val keep = l.filter { key(it) !in adultKeys && !Adult.isAdultText(name(it)) }
                if (keep.isNotEmpty()) out[g] = keep
            }
            return out
        }
        live = pick(fullLive, { it.key }, { it.name })
        movies = pick(fullMovies, { it.key }, { it.name })
        series = pick(fullSeries, { it.key }, { it.name })
        allChannels = live.values.flatten()
        allMovies = movies.values.flatten()
        allSeries = series.values.flatten()
        // Built from the filtered list, so channel(key) returns null for hidden channels. On
        // duplicate keys, the last channel wins.
        channelIndex = allChannels.associateBy { it.key }
    }

    /** Bağlantı koparsa birkaç kez dener (yeniden bağlanma). */
    private fun <T> retry(times: Int = 3, block: () -> T): T {
        var attempt = 0
        while (true) {
            try { return block() } catch (e: IOException) {
                if (++attempt >= times) throw e
                Thread.sleep(700L * attempt)
            }
        }
    }

    /**
     * Written on an IO thread and read by xmltvPrograms from any thread. Keys are lowercase.
     */
    @Volatile private var xmltv: Map<String, List<Program>>? = null
    /**
     * Maps a stream id to the fetch time and its programs. Every access locks on the map itself.
     */
    private val shortEpgCache = HashMap<Int, Pair<Long, List<Program>>>()
    /** Hangi yapılandırmanın belleğe alındığı; null = boş. */
    private var signature: String? = null

    /**
     * signature is assigned only at the end of load, after the content and EPG state are stored.
     */
    fun isLoadedFor(cfg: SourceConfig) = signature == cfg.signature()

    /** Bir sonraki isLoadedFor çağrısı false dönsün. */
    fun invalidate() { signature = null }

    /** Bir yapılandırmayı belleğe alır; başarısızlıkta istisna fırlatır. */
    suspend fun load(ctx: Context, cfg: SourceConfig, progress: (String) -> Unit) {
        withContext(Dispatchers.IO) {
            var epgUrl: String? = cfg.epgUrl.takeIf { it.isNotBlank() }
            var api: XtreamApi? = null
            var parsed: M3uParser.Result? = null

            Mirrors.clear()
            var from: Triple<Map<String, List<Channel>>, Map<String, List<VodItem>>, Map<String, List<VodItem>>>? = null

            if (cfg.type == SourceType.XTREAM) {
                val servers = Mirrors.ordered(ctx, cfg.server, cfg.backups)
                var lastErr: Exception? = null
                for ((i, s) in servers.withIndex()) {
                    if (i > 0) report(progress, "Yedek sunucu deneniyor… (${i + 1}/${servers.size})")
                    try {
                        // The fourth argument is true for every server except the last.
                        val a = XtreamApi(s, cfg.user, cfg.pass, i < servers.lastIndex)
                        // With mandatory = true, viaXtream throws instead of returning null, so
                        // any failure lands in the catch below.
                        viaXtream(progress, a, mandatory = true)?.let { from = it; api = a }
                        Mirrors.use(ctx, cfg.server, s, servers.map { XtreamApi(it, "", "").base }, api?.base)
                        break
                    } catch (e: Exception) {
                        // Cancellation and auth failures stop the loop at once, so bad credentials
                        // are not retried on backup servers.
                        if (e is CancellationException || e is AuthException) throw e
                        Log.w("SeltatorRepo", "Sunucu ${i + 1}/${servers.size} açılmadı", e)
                        lastErr = e
                    }
                }
                // Reached only if every server failed. The last error seen is rethrown.
                if (from == null) throw lastErr ?: IOException("Liste yüklenemedi")
            } else {
                val urls = Mirrors.ordered(ctx, cfg.m3uUrl, cfg.backups)
                var lastErr: Exception? = null
                for ((i, u) in urls.withIndex()) {
                    if (i > 0) report(progress, "Yedek liste deneniyor… (${i + 1}/${urls.size})")
                    val x: M3uXtream.Creds? = M3uXtream.fromLink(u) ?: M3uXtream.cached(ctx, u)
                    if (x != null) { // 1) Xtream (bağlantıdan veya önbellekten)
                        val a = XtreamApi(x.base, x.user, x.pass)
                        viaXtream(progress, a, mandatory = false)?.let {
                            from = it; api = a
                        } ?: M3uXtream.clear(ctx)
                    }
                    // Falls back to downloading the M3U text. Non-last URLs are opened with
                    // Http.open(u, 1, 8000), and the last one with defaults.
                    if (from == null) {
                        try {
                            report(progress, "M3U listesi indiriliyor…") // 2) M3U metni
                            val p = (if (i < urls.lastIndex) Http.open(u, 1, 8000) else Http.open(u))
                                .use { M3uParser.parse(it) }
                            parsed = p
                            val found = M3uXtream.fromParsed(p)
                            // Skips credentials equal to x, which just failed for this URL.
                            if (found != null && found != x) {
                                val a = XtreamApi(found.base, found.user, found.pass)
                                viaXtream(progress, a, mandatory = false)?.let {
                                    from = it; api = a
                                    M3uXtream.save(ctx, u, found)
                                }
                            }
                        } catch (e: IOException) {
                            Log.w("SeltatorRepo", "Liste ${i + 1}/${urls.size} indirilemedi", e)
                            lastErr = e
                            // Only IOException moves on to the next URL. A parse error of another
                            // type escapes load.
                            continue
                        }
                    }
                    // Reached once Xtream succeeded or the M3U text parsed.
                    Mirrors.use(ctx, cfg.m3uUrl, u,
                        urls.mapNotNull { s -> M3uXtream.fromLink(s)?.base }.map { XtreamApi(it, "", "").base },
                        api?.base)
                    break
                }
                if (from == null && parsed == null) throw lastErr ?: IOException("Liste yüklenemedi")
            }

            val live: Map<String, List<Channel>>
            val movies: Map<String, List<VodItem>>
            val series: Map<String, List<VodItem>>
            // Xtream content takes priority over parsed M3U. The playlist's EPG URL is used only
            // when the config has none and the M3U content is kept.
            val done = from
            if (done != null) {
                live = done.first; movies = done.second; series = done.third
            } else {
                val r = parsed ?: throw IOException("Liste yüklenemedi")
                live = r.live; movies = r.movies; series = r.series
                if (epgUrl == null) epgUrl = r.epgUrl
            }
            // Ham içeriği sakla; applyAdult filtreyi buradan uygular.
            fullLive = LinkedHashMap(live); fullMovies = LinkedHashMap(movies); fullSeries = LinkedHashMap(series)
            adultKeys = api?.adultKeys?.toHashSet() ?: emptySet()
            xtream = api
            applyAdult()
            // Old schedules are dropped before the new guide loads, so channels never show
            // programs from the previous source.
            synchronized(shortEpgCache) { shortEpgCache.clear() }
            xmltv = null
            val epg = epgUrl
            if (epg == null) {
                signature = cfg.signature()
                return@withContext
            }
            report(progress, "Yayın akışı (EPG) yükleniyor…")
            // Built from the unfiltered live map, so hidden channels' guides are loaded too. When
            // no channel has an epgId, null is passed instead of an empty set.
            val wanted = live.values.flatten().mapNotNull { it.epgId?.lowercase() }.toHashSet()
            // A guide failure is swallowed: xmltv stays null and load still succeeds.
            xmltv = runCatching {
                Http.open(epg).use { XmltvParser.parse(it, wanted.ifEmpty { null },
                    System.currentTimeMillis()) }
            }.getOrNull()
            signature = cfg.signature()
        }
    }

    /**
     * Progress callbacks always run on the Main dispatcher.
     */
    private suspend fun report(progress: (String) -> Unit, m: String) =
        withContext(Dispatchers.Main) { progress(m) }

    /**
     * Login and live channels must succeed. Movie and series failures, after retries, become empty
     * maps. On error, the exception is rethrown if mandatory and otherwise logged, and null is
     * returned.
     */
    private suspend fun viaXtream(progress: (String) -> Unit, x: XtreamApi, mandatory: Boolean):
        Triple<Map<String, List<Channel>>, Map<String, List<VodItem>>, Map<String, List<VodItem>>>? {
        return try {
            report(progress, "Sunucuya bağlanılıyor…")
            val info = x.login()
            report(progress, "Canlı kanallar yükleniyor…")
            val xl = retry { x.live(info) }
            report(progress, "Filmler yükleniyor…"); val xm = runCatching { retry { x.movies() } }.getOrDefault(linkedMapOf())
            report(progress, "Diziler yükleniyor…"); val xs = runCatching { retry { x.series() } }.getOrDefault(linkedMapOf())
            Triple(xl, xm, xs)
        } catch (e: Exception) {
            if (e is CancellationException || mandatory) throw e
            Log.w("SeltatorRepo", "M3U hesabıyla Xtream girişi olmadı", e)
            null
        }
    }

    fun channel(key: String): Channel? = channelIndex[key]
    private var channelIndex: Map<String, Channel> = emptyMap()

    /**
     * Returns null when no guide is loaded. It looks up the lowercased epgId first, then the
     * lowercased name, and returns an empty list if neither matches. An epgId missing from the map
     * still falls through to the name.
     */
    fun xmltvPrograms(c: Channel): List<Program>? {
        val map = xmltv ?: return null
        return c.epgId?.lowercase()?.let { map[it] } ?: map[c.name.lowercase()] ?: emptyList()
    }

    /**
     * start is inclusive and end exclusive, so a program ending at t is not current.
     */
    fun nowPlaying(list: List<Program>?, t: Long = System.currentTimeMillis()): Program? =
        list?.firstOrNull { t >= it.start && t < it.end }

    fun canShortEpg(c: Channel) = xtream != null && c.streamId != null

    /** Xtream kısa yayın akışını önbellekleyerek getirir (TTL 10 dk). */
    suspend fun shortEpg(c: Channel): List<Program> {
        val id = c.streamId ?: return emptyList()
        val api = xtream ?: return emptyList()
        val now = System.currentTimeMillis()
        synchronized(shortEpgCache) {
            shortEpgCache[id]?.let { if (now - it.first < 10 * 60_000L) return it.second }
        }
        // A failed request is not cached, so the next call asks again.
        val list = withContext(Dispatchers.IO) { runCatching { api.shortEpg(id) } }.getOrElse { return emptyList() }
        synchronized(shortEpgCache) { shortEpgCache[id] = now to list }
        return list
    }
    /**
     * Returns even expired entries and never fetches.
     */
    fun cachedShortEpg(c: Channel): List<Program>? =
        c.streamId?.let { synchronized(shortEpgCache) { shortEpgCache[it]?.second } }

    // --- Oynatıcı sırası ---
    var queue: List<Playable> = emptyList()
    var queueIndex: Int = 0
}
