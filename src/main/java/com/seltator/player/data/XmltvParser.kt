/*
 * Reads an XMLTV guide as a stream. It returns the programmes per channel, keyed by the lowercase
 * channel id and also by each lowercase display name of that channel (Repo.xmltvPrograms falls
 * back to the name), sorted by start. With a wanted set only those ids are kept, and programmes
 * that ended before now are left out. Times are "yyyyMMddHHmmss +hhmm"; without a zone, UTC.
 */
package com.seltator.player.data

import java.io.InputStream
import java.time.LocalDateTime
import java.time.ZoneOffset
import java.time.format.DateTimeFormatter
import javax.xml.stream.XMLInputFactory
import javax.xml.stream.XMLStreamConstants

object XmltvParser {
    private val stamp = DateTimeFormatter.ofPattern("yyyyMMddHHmmss")

    fun parse(input: InputStream, wanted: Set<String>?, now: Long): Map<String, List<Program>> {
        val f = XMLInputFactory.newInstance().apply {
            setProperty(XMLInputFactory.SUPPORT_DTD, false)
            setProperty(XMLInputFactory.IS_SUPPORTING_EXTERNAL_ENTITIES, false)
        }
        val r = f.createXMLStreamReader(input)
        val names = HashMap<String, MutableList<String>>()
        val progs = HashMap<String, MutableList<Program>>()
        var channel: String? = null
        var on: String? = null
        var start: Long? = null
        var stop: Long? = null
        var title = ""
        var desc: String? = null
        while (r.hasNext()) {
            when (r.next()) {
                XMLStreamConstants.START_ELEMENT -> when (r.localName) {
                    "channel" -> channel = r.getAttributeValue(null, "id")?.lowercase()
                    "display-name" -> channel?.let { names.getOrPut(it) { mutableListOf() }.add(r.elementText.trim().lowercase()) }
                    "programme" -> {
                        on = r.getAttributeValue(null, "channel")?.lowercase()
                        start = time(r.getAttributeValue(null, "start"))
                        stop = time(r.getAttributeValue(null, "stop"))
                        title = ""; desc = null
                    }
                    "title" -> if (on != null && title.isEmpty()) title = r.elementText.trim()
                    "desc" -> if (on != null && desc == null) desc = r.elementText.trim().ifEmpty { null }
                }
                XMLStreamConstants.END_ELEMENT -> when (r.localName) {
                    "channel" -> channel = null
                    "programme" -> {
                        val id = on; val s = start; val e = stop
                        if (id != null && s != null && e != null && e > now && (wanted == null || id in wanted))
                            progs.getOrPut(id) { mutableListOf() }.add(Program(s, e, title, desc))
                        on = null
                    }
                }
            }
        }
        r.close()
        val out = HashMap<String, List<Program>>()
        for ((id, l) in progs) out[id] = l.sortedBy { it.start }
        for ((id, l) in names) out[id]?.let { p -> l.forEach { n -> out.putIfAbsent(n, p) } }
        return out
    }

    /** "20261218203000 +0300" → epoch ms; unreadable → null. */
    private fun time(s: String?): Long? = runCatching {
        val t = s!!.trim()
        val zone = t.substring(14).trim().ifEmpty { "Z" }
        LocalDateTime.parse(t.take(14), stamp).toInstant(ZoneOffset.of(zone)).toEpochMilli()
    }.getOrNull()
}
