/*
 * Builds an in-memory list of folded names from Repo's channel, movie and series lists and answers
 * multi-term queries against it. fold turns a name into a padded, space-separated lowercase
 * ASCII-like form, so word-boundary checks become plain substring tests. run parses the query and
 * calls ensureIndex, which rebuilds only when a list object changed. It then keeps entries of the
 * requested kinds that satisfy every term, ranks them and caps the hits per kind.
 */
package com.seltator.player.data

import java.text.Normalizer
import java.util.Locale

/**
 * Bellekteki indeks üzerinde yerel arama.
 *
 * Belleğe alınan giriş başına bir kez: harf-kanonik dize + kaynak öğeye referans.
 * Harf katlama + çok-terimli eşleme. Tür başına eşleşme sayımı.
 */
object Search {

    private val tr = Locale("tr")
    private val marksRe = Regex("\\p{M}+")
    private val sepRe = Regex("[^\\p{L}\\p{N}]+")

    fun fold(s: String): String {
        var x = s.lowercase(tr)
        x = x.replace('ı', 'i').replace('ş', 's').replace('ğ', 'g')
            .replace('ü', 'u').replace('ö', 'o').replace('ç', 'c')
        // Yalnızca ASCII dışı karakter varsa ayrıştırıcı çalıştır (ucuz yol).
        if (x.any { it.code > 127 }) {
            x = Normalizer.normalize(x, Normalizer.Form.NFD).replace(marksRe, "")
        }
        // Padding makes word starts and whole names matchable as substrings, e.g. "Kanal D-HD"
        // becomes " kanal d hd ".
        return " " + sepRe.replace(x, " ").trim() + " "
    }

    enum class Kind { LIVE, MOVIE, SERIES }

    class Hit(val kind: Kind, val item: Any, val name: String)
    class Result(val hits: List<Hit>, val counts: Map<Kind, Int>)

    private class Entry(val kind: Kind, val item: Any, val name: String, val folded: String)

    @Volatile private var index: List<Entry> = emptyList()
    @Volatile private var builtFor: Triple<Any, Any, Any>? = null

    /** Liste nesneleri değiştiğinde indeksi bir kez yeniden kur. */
    @Synchronized
    fun ensureIndex() {
        val key = Triple(Repo.allChannels, Repo.allMovies, Repo.allSeries)
        val b = builtFor
        // Lists are compared by reference, so a new list object with equal contents still triggers
        // a rebuild.
        if (b != null && b.first === key.first && b.second === key.second && b.third === key.third) return
        val out = ArrayList<Entry>(Repo.allChannels.size + Repo.allMovies.size + Repo.allSeries.size)
        for (c in Repo.allChannels) out.add(Entry(Kind.LIVE, c, c.name, fold(c.name)))
        for (m in Repo.allMovies) out.add(Entry(Kind.MOVIE, m, m.name, fold(m.name)))
        for (s in Repo.allSeries) out.add(Entry(Kind.SERIES, s, s.name, fold(s.name)))
        // index is written before builtFor, so a key that marks the index as current is set only
        // after that index is in place.
        index = out
        builtFor = key
    }

    private class Term(val alts: List<String>, val not: Boolean)

    /** "(ÖĞ|TR) !1080 60" → [Term] listesi; parantezler nötr, !prefix negatif, | alternatif. */
    private fun parse(q: String): List<Term> =
        q.trim().split(Regex("\\s+")).mapNotNull { raw ->
            val not = raw.startsWith("!")
            /**
             * "!1080" gives not=true and alts ["1080"]; a lone "!" or "|" folds to nothing and the
             * term is dropped.
             */
            val alts = raw.removePrefix("!").split('|')
                .map { fold(it).trim() }
                .filter { it.isNotEmpty() }
            if (alts.isEmpty()) null else Term(alts, not)
        }

    /** Tüm terimleri sağlayan öğeleri [kinds]'e göre süz. Null = iptal edildi. */
    fun run(
        q: String,
        kinds: Set<Kind>,
        limit: Int = 1500,
        cancelled: () -> Boolean = { false },
    ): Result? {
        val terms = parse(q)
        // An empty query, or one made only of negative terms, returns an empty result without
        // building the index.
        if (terms.none { !it.not }) return Result(emptyList(), emptyMap())
        ensureIndex()
        // Only the first positive term's alternatives affect ranking.
        val posReq = terms.first { !it.not }.alts
        val firstReq = posReq.map { " $it" }
        val scored = ArrayList<Pair<Int, Entry>>()
        val counts = HashMap<Kind, Int>()
        var n = 0
        for (e in index) {
            // Cancellation is polled once every 4096 entries, and a cancelled search returns null.
            if ((++n and 0xFFF) == 0 && cancelled()) return null
            if (e.kind !in kinds) continue
            val f = e.folded
            val ok = terms.all { t ->
                val hit = t.alts.any { f.contains(it) }
                if (t.not) !hit else hit
            }
            if (!ok) continue
            // Counts include every match, even those later cut by limit.
            counts[e.kind] = (counts[e.kind] ?: 0) + 1
            val r = when {
                // For term "trt": " trt " ranks 0, " trt 1 " ranks 1, " a trt " ranks 2, and "
                // atrt " ranks 3.
                posReq.any { f == " $it " } -> 0  // tam isim eşleşmesi
                firstReq.any { f.startsWith(it) } -> 1
                firstReq.any { f.contains(it) } -> 2
                else -> 3
            }
            scored.add(r to e)
        }
        // Tür, puan ve isim uzunluğuna göre sırala; tür başına üst sınırı sırayla uygula.
        val perKind = HashMap<Kind, Int>()
        // Kinds follow enum order (LIVE, MOVIE, SERIES), then rank, then shorter names first.
        val hits = scored.sortedWith(
            compareBy({ it.second.kind.ordinal }, { it.first }, { it.second.name.length }),
        ).filter { (_, e) ->
            val c = perKind[e.kind] ?: 0
            // The filter counts hits per kind as it walks the sorted list, so the first limit hits
            // of each kind are kept.
            perKind[e.kind] = c + 1
            c < limit
        }
            .map { (_, e) -> Hit(e.kind, e.item, e.name) }
        return Result(hits, counts)
    }
}
