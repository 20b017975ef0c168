/*
 * Reads an M3U/M3U8 playlist line by line and sorts each stream URL into live channels, movies or
 * series episodes, grouped by group name. Tag lines set pending title, attributes and group, which
 * are applied to the next non-tag line and then cleared. The playlist-wide EPG address comes from
 * the #EXTM3U header.
 */
package com.seltator.player.data

import java.io.BufferedReader
import java.io.InputStream
import java.io.InputStreamReader

/** Küçük, bağımlılıksız M3U/M3U8 ayrıştırıcı. */
object M3uParser {

    /**
     * LinkedHashMap keeps groups in the order they first appear in the playlist.
     */
    class Result(
        val live: LinkedHashMap<String, MutableList<Channel>>,
        val movies: LinkedHashMap<String, MutableList<VodItem>>,
        val series: LinkedHashMap<String, MutableList<VodItem>>,
        val epgUrl: String?
    )

    /**
     * forEachLine closes the reader, and with it the given stream, when reading ends.
     */
    fun parse(input: InputStream): Result {
        val live = LinkedHashMap<String, MutableList<Channel>>()
        val movies = LinkedHashMap<String, MutableList<VodItem>>()
        val series = LinkedHashMap<String, MutableList<VodItem>>()
        var epgUrl: String? = null
        /**
         * These three values carry metadata from #EXTINF or #EXTGRP lines to the URL line that
         * follows them.
         */
        var pendingTitle: String? = null
        var pendingAttrs: Map<String, String> = emptyMap()
        var pendingGrp: String? = null

        BufferedReader(InputStreamReader(input, Charsets.UTF_8), 65536).forEachLine { raw ->
            // Baştaki UTF-8 BOM kaldırılır; aksi halde "#EXTM3U" gibi
            // etiketler eşleşmez ve ad BOM'u taşır.
            val line = raw.trim().removePrefix("\uFEFF")
            if (line.isEmpty()) return@forEachLine

            when {
                line.startsWith("#EXTM3U") -> {
                    val a = attrsOf(line)
                    // url-tvg wins over x-tvg-url, and a header with neither keeps the earlier
                    // value.
                    epgUrl = a["url-tvg"] ?: a["x-tvg-url"] ?: epgUrl
                }

                line.startsWith("#EXTINF") -> {
                    pendingAttrs = attrsOf(line)
                    // Görünen ad, son özniteliğin kapanış tırnağından sonraki ilk virgülden
                    // sonra gelir; böylece tırnak içindeki virgüller (tvg-name="A, B") adı
                    // bölmez, addaki tırnaklar da virgülü gizlemez.
                    val comma = line.indexOf(',', attrRe.findAll(line).lastOrNull()?.range?.last ?: 0)
                    pendingTitle = if (comma >= 0) line.substring(comma + 1).trim()
                    else pendingAttrs["tvg-name"]
                    // A group from an earlier #EXTGRP line is dropped, so only one after this
                    // #EXTINF counts.
                    pendingGrp = null
                }

                // 8 is the length of "#EXTGRP:".
                line.startsWith("#EXTGRP:") -> pendingGrp = line.substring(8).trim()
                line.startsWith("#") -> { /* diğer etiketler yok sayılır */ }

                else -> { // Akış URL'si satırı — önceki #EXTINF ile eşleşir
                    val url = line
                    val name = pendingTitle ?: pendingAttrs["tvg-name"]
                    ?: url.substringAfterLast('/')
                    val safeName = name.ifBlank { "Adsız" }
                    // group-title wins over #EXTGRP, and a blank result falls back to "Diğer".
                    val group = pendingAttrs["group-title"] ?: pendingGrp ?: "Diğer"
                    val safeGroup = group.ifBlank { "Diğer" }
                    val logo = pendingAttrs["tvg-logo"]?.ifBlank { null }
                    // The query is cut off, so a.MP4?token=x gives ext mp4, and lowercasing lets
                    // /Series/ match.
                    val lower = url.lowercase().substringBefore('?')
                    val ext = lower.substringAfterLast('.', "")
                    // The same URL appearing twice gets the same id.
                    val id = "u:$url"                                // kararlı, URL'ye dayalı
                    // Series is checked first, so /series/ep1.mp4 becomes an episode, not a movie.
                    when {
                        "/series/" in lower ->
                            series.getOrPut(safeGroup) { mutableListOf() }
                                .add(
                                    VodItem(
                                        id, safeName, logo, safeGroup, url,
                                        VodKind.EPISODE, null
                                    )
                                )

                        "/movie/" in lower || ext in vodExt ->
                            movies.getOrPut(safeGroup) { mutableListOf() }
                                .add(
                                    VodItem(
                                        id, safeName, logo, safeGroup, url,
                                        VodKind.MOVIE, null
                                    )
                                )

                        else -> {
                            // Boş tvg-id null sayılır.
                            val epgId = pendingAttrs["tvg-id"]?.ifBlank { null }
                            live.getOrPut(safeGroup) { mutableListOf() }
                                .add(
                                    Channel(
                                        id, safeName, logo, safeGroup, url,
                                        epgId, null
                                    )
                                )
                        }
                    }
                    // A later URL with no #EXTINF of its own does not inherit this entry's
                    // metadata.
                    pendingTitle = null; pendingAttrs = emptyMap(); pendingGrp = null
                }
            }
        }
        return Result(live, movies, series, epgUrl)
    }

    /**
     * Keys are lowercased, and if a key repeats on one line, associate keeps the last value.
     */
    private val attrRe = Regex("""([A-Za-z0-9_-]+)="([^"]*)"""")
    private fun attrsOf(line: String): Map<String, String> =
        attrRe.findAll(line).associate { it.groupValues[1].lowercase() to it.groupValues[2] }

    private val vodExt =
        setOf("mp4", "mkv", "avi", "mov", "m4v", "wmv", "flv", "webm")
}
