/*
 * Parses a small XMLTV guide with 'now' fixed at 12:30 UTC and checks how programmes are keyed,
 * filtered and sorted. Channel ids match without regard to case and are stored lower-cased.
 * Display names lead to the same list, and an optional set of wanted channels limits the output.
 */
package com.seltator.player.data

import java.time.Instant
import org.junit.Test
import kotlin.test.*

class XmltvParserTest {
    // Epoch milliseconds for an ISO instant, the unit Program times use.
    private fun at(s: String) = Instant.parse(s).toEpochMilli()
    private val now = at("2025-01-01T12:30:00Z")
    private val xml = """<?xml version="1.0" encoding="UTF-8"?>
        <tv>
          <channel id="TRT1.tr"><display-name>TRT 1</display-name><display-name>TRT1 HD</display-name></channel>
          <programme start="20250101160000 +0300" stop="20250101170000 +0300" channel="trt1.tr"><title>B</title><desc> </desc></programme>
          <programme start="20250101110000" stop="20250101120000" channel="TRT1.tr"><title>Old</title></programme>
          <programme start="20250101150000 +0300" stop="20250101160000 +0300" channel="TRT1.TR"><title lang="tr">A</title><title lang="en">A en</title><desc>d</desc></programme>
          <programme start="bad" stop="20250101130000" channel="trt1.tr"><title>Bad</title></programme>
          <programme start="20250101120000" stop="20250101130000" channel="other"><title>X</title></programme>
        </tv>"""

    @Test fun programmesPerChannelSortedAndCurrent() {
        val all = XmltvParser.parse(xml.byteInputStream(), null, now)
        // The +0300 times give A 12:00–13:00 and B 13:00–14:00 UTC; Old ended at 12:00, before
        // now, and Bad has an unreadable start.
        val trt = all.getValue("trt1.tr")
        // zone offsets applied, ended and unreadable programmes dropped, sorted by start, first title kept
        assertEquals(listOf(Program(at("2025-01-01T12:00:00Z"), at("2025-01-01T13:00:00Z"), "A", "d"),
            Program(at("2025-01-01T13:00:00Z"), at("2025-01-01T14:00:00Z"), "B", null)), trt)
        // Display names map to the same list object, not a copy.
        assertSame(trt, all["trt 1"])  // display names lead to the same guide
        assertSame(trt, all["trt1 hd"])
        assertEquals(at("2025-01-01T12:00:00Z"), all.getValue("other").single().start)  // no zone: UTC
        // A is the programme spanning 12:30.
        assertEquals("A", Repo.nowPlaying(trt, now)?.title)
    }

    @Test fun wantedChannelsOnly() {
        // A wanted set keeps only those keys, so neither trt1.tr nor its display names appear.
        assertEquals(setOf("other"), XmltvParser.parse(xml.byteInputStream(), setOf("other"), now).keys)
    }
}
