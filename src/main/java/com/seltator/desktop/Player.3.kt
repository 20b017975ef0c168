/*
 * Shows a side panel that lists the player's audio and subtitle tracks in two columns and switches
 * between them on click. The track lists and the current selections are read from the VLC player
 * and cached against the tick counter. Each click applies the choice and then increments tick, so
 * all four values are read again and the highlight moves. An audio choice goes through
 * VlcTracksEngine and is also stored by name under the content id. A subtitle choice is set on the
 * player directly and is not stored.
 */
package com.seltator.desktop

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.Text
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Close
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.seltator.player.data.Playable
import uk.co.caprica.vlcj.player.embedded.EmbeddedMediaPlayer

// ============================================================
// SES VE ALTYAZI PANELİ (VLC track'leri)
// ============================================================
@Composable
fun TracksPanel(p: EmbeddedMediaPlayer, c: Playable, modifier: Modifier, onClose: () -> Unit) {
    // Parça listelerini ve seçili parçaları yeniden okutmak için sayaç.
    var tick by remember { mutableStateOf(0) }
    // Entries with a negative id are dropped, so the disable entry that VLC lists as -1 never
    // appears here. The audio column therefore cannot turn sound off.
    val audios = remember(tick) { p.audio().trackDescriptions().filter { it.id() >= 0 } }
    // Subtitles are not filtered, so the -1 entry stays in the list and is shown as the off option
    // below.
    val subs = remember(tick) { p.subpictures().trackDescriptions() }
    // These values are plain reads, not observed state. A track change made outside this panel
    // shows up here only after tick changes or the panel is composed again.
    val curA = remember(tick) { p.audio().track() }
    val curS = remember(tick) { p.subpictures().track() }
    Column(
        modifier = modifier
            .fillMaxHeight()
            .width(560.dp)
            .background(Color(0xF2121826), RoundedCornerShape(topStart = 20.dp, bottomStart = 20.dp))
            .padding(24.dp)
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Title("Ses ve altyazı", 22)
            Spacer(Modifier.weight(1f))
            CtlButton(Icons.Outlined.Close, "Kapat", onClick = onClose)
        }
        Spacer(Modifier.height(16.dp))
        Row(modifier = Modifier.fillMaxSize(), verticalAlignment = Alignment.Top) {
            // — SES sütunu —
            Column(Modifier.weight(1f)) {
                Text("SESLENDİRME", color = C.ok, fontSize = 13.sp, fontWeight = FontWeight.Bold)
                Spacer(Modifier.height(8.dp))
                LazyColumn(verticalArrangement = Arrangement.spacedBy(6.dp)) {
                    items(audios) { d ->
                        val sel = d.id() == curA
                        val nm = decodeMediaText(d.description(), "Ses ${d.id()}")
                        // The second label is the numeric fallback, so the track id stays visible
                        // even when the description is decoded into a name.
                        TrackRow(nm, "Ses ${d.id()}", sel) {
                            VlcTracksEngine.applyAudio(p, c.id, d.id(), {})
                            // The decoded display name is stored rather than the numeric id, keyed
                            // by the content id.
                            VlcTracksEngine.persistAudio(c.id, nm)
                            // Incrementing tick after applying and storing makes curA pick up the
                            // new track on the next composition.
                            tick++
                        }
                    }
                    if (audios.isEmpty()) item { Text("Ses parçası yok.", color = C.muted, fontSize = 14.sp, modifier = Modifier.padding(vertical = 16.dp)) }
                }
            }
            Spacer(Modifier.width(14.dp))
            // — ALTYAZI sütunu —
            Column(Modifier.weight(1f)) {
                Text("ALTYAZI", color = C.accent, fontSize = 13.sp, fontWeight = FontWeight.Bold)
                Spacer(Modifier.height(8.dp))
                LazyColumn(verticalArrangement = Arrangement.spacedBy(6.dp)) {
                    items(subs) { d ->
                        val sel = d.id() == curS
                        val nm = decodeMediaText(d.description(), "Altyazı ${d.id()}")
                        // The id -1 gets the "Kapalı" label, and choosing it passes -1 to
                        // setTrack.
                        TrackRow(nm, if (d.id() == -1) "Kapalı" else "Altyazı ${d.id()}", sel) {
                            p.subpictures().setTrack(d.id())
                            tick++
                        }
                    }
                    // Both columns show a muted message in place of an empty list.
                    if (subs.isEmpty()) item { Text("Altyazı yok.", color = C.muted, fontSize = 14.sp, modifier = Modifier.padding(vertical = 16.dp)) }
                }
            }
        }
    }
}
