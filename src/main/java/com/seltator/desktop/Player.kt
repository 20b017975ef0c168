/*
 * Renders the full-window video player for the current queue entry on top of a vlcj MediaPlayer
 * and keeps Compose state in step with it. PlayerScreen holds all screen state. One effect, keyed
 * on the entry key and reloadTick, opens the stream, and a vlcj event listener feeds playing,
 * buffering, time, length and failure back into that state. Further effects retry and switch
 * mirrors, pick tracks automatically, save the position and hide idle controls. Keyboard, pointer
 * and on-screen buttons all go through the Player* objects and the playIndex, pokeControls and
 * saveProgress helpers below. TracksPanel and the small styled helpers below draw the overlays.
 */
package com.seltator.desktop

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.CircularProgressIndicator
import androidx.compose.material.Icon
import androidx.compose.material.Slider
import androidx.compose.material.SliderDefaults
import androidx.compose.material.Text
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.ArrowBack
import androidx.compose.material.icons.outlined.CheckCircle
import androidx.compose.material.icons.outlined.Close
import androidx.compose.material.icons.outlined.Forward30
import androidx.compose.material.icons.outlined.Fullscreen
import androidx.compose.material.icons.outlined.FullscreenExit
import androidx.compose.material.icons.outlined.Pause
import androidx.compose.material.icons.outlined.PlayArrow
import androidx.compose.material.icons.outlined.Replay10
import androidx.compose.material.icons.outlined.SkipNext
import androidx.compose.material.icons.outlined.SkipPrevious
import androidx.compose.material.icons.outlined.VolumeUp
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.ExperimentalComposeUiApi
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.pointer.PointerEventType
import androidx.compose.ui.input.pointer.onPointerEvent
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.seltator.player.data.Channel
import com.seltator.player.data.Mirrors
import com.seltator.player.data.Playable
import com.seltator.player.data.Prefs
import com.seltator.player.data.Remote
import com.seltator.player.data.Repo
import com.seltator.player.data.SourceType
import com.seltator.player.data.VodItem
import java.net.URI
import java.nio.ByteBuffer
import kotlinx.coroutines.delay
import uk.co.caprica.vlcj.player.base.MediaPlayer
import uk.co.caprica.vlcj.player.base.MediaPlayerEventAdapter
import uk.co.caprica.vlcj.player.embedded.EmbeddedMediaPlayer

/** Matches Turkish track labels as vlc reports them. */
private val TR_RE = Regex("(?i)\\b(tur|tr|türk|turk|turkish|türkçe|turkce)\\b")

/**
 * Plays Repo.queue at a local index. If no player exists, it shows a message with a back pill
 * instead. It renders nothing when the index lies outside the queue.
 */
@OptIn(ExperimentalComposeUiApi::class)
@Composable
fun PlayerScreen() {
    val p = Vlc.player
    // The early return skips every effect and listener below, so none of them ever sees a null
    // player.
    if (p == null) {
        Column(Modifier.fillMaxSize(), verticalArrangement = Arrangement.Center,
            horizontalAlignment = Alignment.CenterHorizontally) {
            Text(Vlc.problem ?: "Oynatıcı hazır değil", color = C.err, fontSize = 18.sp)
            Spacer(Modifier.height(14.dp)); Pill("Geri", onClick = PlayerExitAction)
        }
        return
    }
    val ctx = App.ctx
    val prefs = App.prefs

    // The index is seeded from Repo.queueIndex only once. Changing it swaps c, which re-keys the
    // load, track and autosave effects.
    val index = remember { mutableStateOf(Repo.queueIndex) }
    val c = Repo.queue.getOrNull(index.value) ?: return

    var playing by remember { mutableStateOf(false) }
    var buffering by remember { mutableStateOf(true) }
    val time = remember { mutableStateOf(0L) }
    var length by remember { mutableStateOf(0L) }
    var failed by remember { mutableStateOf<String?>(null) }
    val controls = remember { mutableStateOf(true) }
    // This is one key of the auto-hide effect, so each poke restarts its 3.5 s countdown.
    val lastMove = remember { mutableStateOf(System.currentTimeMillis()) }
    val tracks = remember { mutableStateOf(false) }
    val volume = remember { mutableStateOf(100) }
    // Counts automatic reloads after errors. It is reset by a playing event, a mirror switch or
    // the manual retry pill.
    var retries by remember { mutableStateOf(0) }
    // Ensures the automatic track choice runs once per opened stream, not on every play/pause
    // toggle.
    var tracksPicked by remember { mutableStateOf(false) }
    // bumped to re-open the stream; each entry starts again at zero
    var reloadTick by remember(c.key) { mutableStateOf(0) }

    // Runs on a new entry or a bumped reloadTick. It resets the state and clears the last frame
    // first, so the old title's progress, error, play state or picture does not linger while the
    // new stream opens.
    LaunchedEffect(c.key, reloadTick) {
        failed = null; buffering = true; tracksPicked = false; playing = false
        time.value = 0; length = 0
        Vlc.clearFrame()
        if (c.live) prefs.addRecent(c.key)
        Remote.setNow(ctx, Remote.NowPlaying(
            c.title,
            if (c.live) "live" else if (c.series != null) "series" else "movie"))
        // resume from the last position (films + series)
        val opts = ArrayList<String>()
        val start = if (c.live) 0L else prefs.position(c.key)
        // Resumes only past 5 s and only while reloadTick is still zero. For example, a saved
        // 93,400 ms becomes ":start-time=93" after integer division.
        if (start > 5_000 && reloadTick == 0) opts.add(":start-time=${start / 1000}")
        // rewrite to the active mirror
        val url = Mirrors.rewrite(c.url)
        // log the host only
        val host = runCatching { URI(url).host }.getOrNull() ?: "?"
        CrashLog.note("oynat: $host · ${c.title}")
        // The options are spread as vararg media options alongside the rewritten URL.
        p.media().play(url, *opts.toTypedArray())
    }

    // player events feed the screen state; the listener is removed on dispose. Keyed on the entry
    // too, so PlayerDisposeEffect saves the entry being left, not the first one.
    DisposableEffect(p, c.key) {
        // The callbacks only write Compose state, and the composable reacts to those changes.
        val l = object : MediaPlayerEventAdapter() {
            override fun playing(mediaPlayer: MediaPlayer?) { playing = true; buffering = false; retries = 0 }
            override fun paused(mediaPlayer: MediaPlayer?) { playing = false }
            // A cache fill under 100 keeps the spinner up.
            override fun buffering(mediaPlayer: MediaPlayer?, newCache: Float) { buffering = newCache < 100f }
            // Advancing time means frames are flowing, so this also clears buffering.
            override fun timeChanged(mediaPlayer: MediaPlayer?, newTime: Long) { time.value = newTime; buffering = false }
            override fun lengthChanged(mediaPlayer: MediaPlayer?, newLength: Long) { length = newLength }
            override fun error(mediaPlayer: MediaPlayer?) {
                // recovery is handled by the effect keyed on `failed`
                failed = c.title; buffering = false
            }
            // Raising the index re-keys the load effect, which starts the next entry. Live
            // channels and the last entry simply stop.
            override fun finished(mediaPlayer: MediaPlayer?) {
                // series/playlist: continue into the next episode
                if (!c.live && index.value + 1 < Repo.queue.size) { index.value += 1 }
            }
        }
        p.events().addMediaPlayerEventListener(l)
        // save runs before the listener is removed, while the player still reports the time of the
        // entry being left.
        PlayerDisposeEffect(p, l, ctx, c, prefs)
    }

    // error recovery: two retries 2.5 s apart, then switch to the next mirror
    LaunchedEffect(failed) {
        // The load effect resets failed to null, so each new error re-triggers this effect. Trace:
        // first error, wait 2.5 s, retries becomes 1 and the stream reloads. Second error, retries
        // becomes 2 and it reloads again. On the third error the mirror switch below is tried.
        if (failed == null) return@LaunchedEffect
        if (retries < 2) { delay(2500); retries += 1; reloadTick++; return@LaunchedEffect }
        // this mirror keeps failing → try the next one
        val current = prefs.config?.let { if (it.type == SourceType.XTREAM) it.server else it.m3uUrl }
        // When Mirrors.next returns false nothing more happens, and the error overlay with its
        // manual retry stays up.
        if (Mirrors.next(ctx, current)) {
            App.say("Yedek sunucuya geçiliyor…"); retries = 0; delay(800); reloadTick++
        }
    }

    // once playing, pick the remembered audio track, else a Turkish one, else Turkish subtitles
    LaunchedEffect(playing, c.key) {
        // Waits 1.2 s after playback starts before reading the track lists. An exact match on the
        // remembered description wins over the TR_RE match, and subtitles are tried only when no
        // audio track was chosen.
        if (playing && !tracksPicked) {
            delay(1200); tracksPicked = true
            // Keys the remembered choice by the series when there is one, so it applies to every
            // episode.
            val root = c.series ?: c.key
            val remembered = prefs.trackChoice("a", root)
            // Negative track ids are dropped before matching.
            val audio = p.audio().trackDescriptions().filter { it.id() >= 0 }
            val audioPick = audio.firstOrNull { decodeMediaText(it.description(), "Ses ${it.id()}") == remembered }
                ?: audio.firstOrNull { TR_RE.containsMatchIn(it.description()) }
            if (audioPick != null) p.audio().setTrack(audioPick.id())
            else p.subpictures().trackDescriptions().filter { it.id() >= 0 }
                .firstOrNull { TR_RE.containsMatchIn(it.description()) }
                ?.let { p.subpictures().setTrack(it.id()) }
        }
    }
    // save the position every 15 s
    LaunchedEffect(c.key) {
        // The loop ends only when the coroutine is cancelled, that is, when the entry changes or
        // the screen leaves composition.
        while (true) {
            delay(15_000)
            saveProgress(c, p, prefs)
        }
    }

    // hide the controls when the mouse is idle
    LaunchedEffect(lastMove.value, playing, tracks.value) {
        // While the tracks panel is open the controls never auto-hide. Closing it re-keys the
        // effect and restarts the countdown.
        if (tracks.value) return@LaunchedEffect
        delay(3500)
        // A paused player keeps its controls, since this only hides them while playing.
        if (playing) controls.value = false
    }

    // keys are also active in the player
    Keys.player = { e ->
        pokeControls(controls, lastMove)
        when {
            e.key == Key.Spacebar || e.key == Key.MediaPlayPause -> { p.controls().pause(); true }
            // On live channels the arrows change channel. On other entries they seek 10 s.
            e.key == Key.DirectionRight -> { if (c.live) playIndex(index, c, p, prefs, index.value + 1) else p.controls().skipTime(10_000); true }
            e.key == Key.DirectionLeft -> { if (c.live) playIndex(index, c, p, prefs, index.value - 1) else p.controls().skipTime(-10_000); true }
            // Up moves to the previous channel when live. Otherwise it raises the volume in steps
            // of 10, capped at 150, so 145 becomes 150.
            e.key == Key.DirectionUp || e.key == Key.PageUp || e.key == Key.ChannelUp -> {
                if (c.live) playIndex(index, c, p, prefs, index.value - 1)
                else { volume.value = (volume.value + 10).coerceAtMost(150); p.audio().setVolume(volume.value) }
                true
            }
            e.key == Key.DirectionDown || e.key == Key.PageDown || e.key == Key.ChannelDown -> {
                if (c.live) playIndex(index, c, p, prefs, index.value + 1)
                else { volume.value = (volume.value - 10).coerceAtLeast(0); p.audio().setVolume(volume.value) }
                true
            }
            e.key == Key.F -> { App.fullscreen = !App.fullscreen; true }
            e.key == Key.A || e.key == Key.S -> { tracks.value = !tracks.value; true }
            // Escape is consumed only to close the panel. Otherwise false lets other handlers use
            // it.
            e.key == Key.Escape -> { if (tracks.value) { tracks.value = false; true } else false }
            else -> false
        }
    }

    // Any mouse move shows the controls. A single tap toggles pause (or shows hidden controls) and
    // a double tap toggles fullscreen.
    Box(Modifier.fillMaxSize().background(Color.Black)
        .onPointerEvent(PointerEventType.Move) { pokeControls(controls, lastMove) }
        .pointerInput(Unit) {
            detectTapGestures(
                onDoubleTap = PlayerToggleFullscreen,
                onTap = PlayerTapShowControls(p, controls, lastMove)
            )
        }
    ) {
        // the video frame
        Canvas(modifier = Modifier.fillMaxSize(), onDraw = PlayerDrawFrame)

        // The spinner is hidden while the error overlay is shown.
        if (buffering && failed == null) {
            CircularProgressIndicator(modifier = Modifier.align(Alignment.Center).size(48.dp), color = C.accent)
        }
        failed?.let {
            Column(Modifier.align(Alignment.Center)
                .background(Color(0xCC000000), RoundedCornerShape(16.dp))
                .padding(24.dp), horizontalAlignment = Alignment.CenterHorizontally) {
                Text(it, color = C.err, fontSize = 18.sp, fontWeight = FontWeight.Bold)
                Spacer(Modifier.height(12.dp))
                // Resetting retries gives the manual retry a fresh automatic cycle of two reloads
                // before any mirror switch.
                Pill("Tekrar dene") { retries = 0; reloadTick++ }
            }
        }

        // ─── top + bottom bars ───
        AnimatedVisibility(controls.value || !playing, modifier = Modifier.fillMaxSize(),
            enter = fadeIn(), exit = fadeOut()) {
            Box(Modifier.fillMaxSize()) {
                // top bar
                Row(Modifier.fillMaxWidth()
                    .background(Brush.verticalGradient(listOf(Color(0xCC000000), Color.Transparent)))
                    .padding(horizontal = 24.dp, vertical = 18.dp),
                    verticalAlignment = Alignment.CenterVertically) {
                    CtlButton(Icons.Outlined.ArrowBack, "Geri", onClick = PlayerBackAction)
                    Spacer(Modifier.width(14.dp))
                    Column(Modifier.weight(1f)) {
                        Text(c.title, color = Color.White, fontSize = 22.sp, fontWeight = FontWeight.Bold,
                            maxLines = 1, overflow = TextOverflow.Ellipsis)
                        Dim(if (c.live) "Canlı · ←/→ ya da ↑/↓ ile kanal değiştir"
                            else "Boşluk: duraklat · ←/→: 10 sn · A: ses / altyazı", 13)
                    }
                    Pill("♪ Ses ve altyazı", onClick = PlayerShowTracks(tracks, controls, lastMove))
                }
                // bottom control bar
                Column(Modifier.align(Alignment.BottomCenter).fillMaxWidth()
                    .background(Brush.verticalGradient(listOf(Color.Transparent, Color(0xDD000000))))
                    .padding(horizontal = 24.dp, vertical = 16.dp)) {
                    // The seek slider appears only for non-live entries with a known length.
                    // Dragging seeks the player immediately and updates `time` without waiting for
                    // the next event.
                    if (!c.live && length > 0) {
                        Slider(value = time.value.toFloat(),
                            onValueChange = PlayerSeek(p, time, controls, lastMove),
                            valueRange = 0f..length.toFloat(),
                            colors = SliderDefaults.colors(thumbColor = C.accent,
                                activeTrackColor = C.accent, inactiveTrackColor = Color(0x55FFFFFF)))
                    }
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        Text(if (c.live) "CANLI" else "${fmtTime(time.value)} / ${fmtTime(length)}",
                            color = if (c.live) C.pink else Color.White,
                            fontSize = 15.sp, fontWeight = FontWeight.SemiBold)
                        Spacer(Modifier.weight(1f))
                        // These buttons are disabled at the queue ends, and playIndex bounds-checks
                        // as well.
                        CtlButton(Icons.Outlined.SkipPrevious, "Önceki", enabled = index.value > 0, onClick = PlayerPrevious(index, c, p, prefs))
                        if (!c.live) CtlButton(Icons.Outlined.Replay10, "10 sn geri", onClick = PlayerRewind(p))
                        CtlButton(if (playing) Icons.Outlined.Pause else Icons.Outlined.PlayArrow, "Oynat / duraklat", primary = true, onClick = PlayerPauseAction(p))
                        if (!c.live) CtlButton(Icons.Outlined.Forward30, "30 sn ileri", onClick = PlayerForward(p))
                        CtlButton(Icons.Outlined.SkipNext, "Sonraki", enabled = index.value < Repo.queue.lastIndex, onClick = PlayerNext(index, c, p, prefs))
                        Spacer(Modifier.weight(1f))
                        Icon(Icons.Outlined.VolumeUp, null, Modifier.size(20.dp), tint = Color.White)
                        // The 0 to 150 range matches the clamp the keyboard volume keys use.
                        Slider(value = volume.value.toFloat(),
                            onValueChange = PlayerVolumeChange(p, volume, controls, lastMove),
                            valueRange = 0f..150f, modifier = Modifier.width(120.dp),
                            colors = SliderDefaults.colors(thumbColor = Color.White,
                                activeTrackColor = Color.White, inactiveTrackColor = Color(0x55FFFFFF)))
                        CtlButton(if (App.fullscreen) Icons.Outlined.FullscreenExit else Icons.Outlined.Fullscreen, "Tam ekran",
                            onClick = PlayerFullscreenButton)
                    }
                }
            }
        }
        // audio/subtitle panel
        if (tracks.value) TracksPanel(p, c, modifier = Modifier.align(Alignment.CenterEnd)) { tracks.value = false }
    }
}

/** Ses/altyazı seçimi. */
@Composable
private fun TracksPanel(p: MediaPlayer, c: Playable, modifier: Modifier, onClose: () -> Unit) {
    // The track lists are captured once per entry through remember(c.key). Tracks that vlc reports
    // later show up only after the entry changes.
    val audio = remember(c.key) { p.audio().trackDescriptions().filter { it.id() >= 0 } }
    val subs = remember(c.key) { p.subpictures().trackDescriptions().filter { it.id() >= 0 } }

    Column(modifier.fillMaxHeight().width(360.dp)
        .background(Brush.horizontalGradient(listOf(Color.Transparent, Color(0xF0101617))))
        .padding(22.dp).verticalScroll(rememberScrollState())) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text("Ses ve altyazı", color = C.text, fontSize = 19.sp, fontWeight = FontWeight.Bold, modifier = Modifier.weight(1f))
            Pill("Kapat") { onClose() }
        }
        Spacer(Modifier.height(6.dp))
        Dim("Bir kez seçtiğin dil bu film / dizinin tamamında hatırlanır.", 13)
        Spacer(Modifier.height(14.dp))
        TrackSectionTitle("SES")
        if (audio.isEmpty()) Dim("Tek ses yolu var.", 13)
        audio.forEach { t ->
            TrackLine(t.description(), false) {
                p.audio().setTrack(t.id())
                VlcTracksEngine.persistAudio(c.id, decodeMediaText(t.description(), "Ses ${t.id()}"))
            }
        }
        Spacer(Modifier.height(16.dp))
        TrackSectionTitle("ALTYAZI")
        // The off row is marked selected when the current subtitle id matches no listed track.
        // Picking it sets track -1. The id is kept as state, so the highlight follows a click.
        var sub by remember(c.key) { mutableStateOf(p.subpictures().track()) }
        TrackLine("Kapalı", selected = subs.none { sub == it.id() }) { p.subpictures().setTrack(-1); sub = -1 }
        subs.forEach { t ->
            TrackLine(t.description(), selected = sub == t.id()) { p.subpictures().setTrack(t.id()); sub = t.id() }
        }
    }
}

/**
 * A small uppercase section heading for the panel.
 */
@Composable
private fun TrackSectionTitle(s: String) = Text(s, color = C.dim, fontSize = 12.sp,
    fontWeight = FontWeight.Bold, letterSpacing = 1.sp, modifier = Modifier.padding(vertical = 6.dp))

/**
 * A full-width selectable row. When selected it gets a tinted fill, an accent border and a check
 * icon, and the whole row is clickable.
 */
@Composable
private fun TrackLine(label: String, selected: Boolean, onPick: () -> Unit) {
    Row(Modifier.fillMaxWidth().padding(vertical = 2.dp)
        .background(if (selected) C.accent.copy(0.18f) else Color.Transparent, RoundedCornerShape(10.dp))
        .border(1.dp, if (selected) C.accent else C.line, RoundedCornerShape(10.dp))
        .clickable { onPick() }.padding(horizontal = 12.dp, vertical = 10.dp),
        verticalAlignment = Alignment.CenterVertically) {
        Text(label, color = if (selected) C.text else C.dim, fontSize = 14.sp,
            fontWeight = if (selected) FontWeight.SemiBold else FontWeight.Normal,
            modifier = Modifier.weight(1f), maxLines = 1, overflow = TextOverflow.Ellipsis)
        if (selected) Icon(Icons.Outlined.CheckCircle, null, Modifier.size(16.dp), tint = C.ok)
    }
}

/**
 * A round icon button. The primary variant is 56 dp instead of 44 dp, and a disabled one turns off
 * clicks and dims its icon.
 */
@Composable
private fun CtlButton(icon: ImageVector, label: String, enabled: Boolean = true, primary: Boolean = false, onClick: () -> Unit) {
    Box(Modifier.padding(horizontal = 4.dp).width(if (primary) 56.dp else 44.dp).height(if (primary) 56.dp else 44.dp)
        .background(if (primary) C.accent.copy(0.25f) else Color(0x11FFFFFF), RoundedCornerShape(if (primary) 28.dp else 22.dp))
        .border(1.dp, if (primary) C.accent.copy(0.6f) else Color(0x22FFFFFF), RoundedCornerShape(if (primary) 28.dp else 22.dp))
        .clickable(enabled = enabled, onClickLabel = label) { onClick() },
        contentAlignment = Alignment.Center) {
        Icon(icon, null, Modifier.size(if (primary) 28.dp else 22.dp),
            tint = if (!enabled) Color(0x55FFFFFF) else Color.White)
    }
}

// Shows a side panel that lists the player's audio and subtitle tracks in two columns and switches
// between them on click. The track lists and the current selections are read from the VLC player
// and cached against the tick counter. Each click applies the choice and then increments tick, so
// all four values are read again and the highlight moves. An audio choice goes through
// VlcTracksEngine and is also stored by name under the content id. A subtitle choice is set on the
// player directly and is not stored.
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
                    if (audios.isEmpty()) item { Text("Ses parçası yok.", color = C.dim, fontSize = 14.sp, modifier = Modifier.padding(vertical = 16.dp)) }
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
                    if (subs.isEmpty()) item { Text("Altyazı yok.", color = C.dim, fontSize = 14.sp, modifier = Modifier.padding(vertical = 16.dp)) }
                }
            }
        }
    }
}

// Wraps the player screen's Compose MutableState holders in get and set functions, so every read
// and write goes through one place and observed changes trigger recomposition. saveProgress reads
// the time and length from the vlcj player's status and writes either a watched mark or a resume
// position to Prefs. It then refreshes the continue-watching and series-last entries. playIndex
// calls saveProgress for the outgoing item before moving the index, keeping the screen state and
// Repo.queueIndex in step.
// Getters and setters for the player screen's observed state, plus the helpers that save
// progress and move to another queue item.

private fun getIndex(index: MutableState<Int>): Int = index.value

private fun setIndex(index: MutableState<Int>, value: Int) {
    index.value = value
}

private fun getPlaying(playing: MutableState<Boolean>): Boolean = playing.value

private fun setPlaying(playing: MutableState<Boolean>, value: Boolean) {
    playing.value = value
}

private fun getBuffering(buffering: MutableState<Boolean>): Boolean = buffering.value

private fun setBuffering(buffering: MutableState<Boolean>, value: Boolean) {
    buffering.value = value
}

private fun getTime(time: MutableState<Long>): Long = time.value

private fun setTime(time: MutableState<Long>, value: Long) {
    time.value = value
}

private fun getLength(length: MutableState<Long>): Long = length.value

private fun setLength(length: MutableState<Long>, value: Long) {
    length.value = value
}

private fun getFailed(failed: MutableState<String?>): String? = failed.value

private fun setFailed(failed: MutableState<String?>, value: String?) {
    failed.value = value
}

private fun getControls(controls: MutableState<Boolean>): Boolean = controls.value

private fun setControls(controls: MutableState<Boolean>, value: Boolean) {
    controls.value = value
}

private fun getLastMove(lastMove: MutableState<Long>): Long = lastMove.value

private fun setLastMove(lastMove: MutableState<Long>, value: Long) {
    lastMove.value = value
}

private fun getTracks(tracks: MutableState<Boolean>): Boolean = tracks.value

private fun setTracks(tracks: MutableState<Boolean>, value: Boolean) {
    tracks.value = value
}

private fun getVolume(volume: MutableState<Int>): Int = volume.value

private fun setVolume(volume: MutableState<Int>, value: Int) {
    volume.value = value
}

private fun getRetries(retries: MutableState<Int>): Int = retries.value

private fun setRetries(retries: MutableState<Int>, value: Int) {
    retries.value = value
}

private fun getTracksPicked(tracksPicked: MutableState<Boolean>): Boolean = tracksPicked.value

private fun setTracksPicked(tracksPicked: MutableState<Boolean>, value: Boolean) {
    tracksPicked.value = value
}

private fun getReloadTick(reloadTick: MutableState<Int>): Int = reloadTick.value

private fun setReloadTick(reloadTick: MutableState<Int>, value: Int) {
    reloadTick.value = value
}

/** Shows the controls and records the time of the latest user activity. */
fun pokeControls(controls: MutableState<Boolean>, lastMove: MutableState<Long>) {
    setControls(controls, true)
    setLastMove(lastMove, System.currentTimeMillis())
}

/** Stores the playback progress of a non-live item. */
fun saveProgress(c: Playable, p: EmbeddedMediaPlayer, prefs: Prefs) {
    // Live items return before any Prefs write, so they never get a position, watched mark or
    // continue entry.
    if (c.live) return
    val t = p.status().time()
    val len = p.status().length()
    // Both values must be positive, so a zero or negative time or length writes nothing.
    if (len > 0L && t > 0L) {
        // Less than two minutes left counts as watched.
        if (len - t < 120000L) {
            // With a length of 3,000,000 ms, a time of 2,900,000 leaves 100,000, which is under
            // 120,000, so the item is marked watched; a time of 2,000,000 leaves 1,000,000, so the
            // position is saved instead.
            prefs.markWatched(c.key)
        } else {
            prefs.savePosition(c.key, t, len)
        }
        // Series episodes update the continue entry under the series key; standalone items use
        // their own key.
        prefs.touchContinue(c.series ?: c.key)
        // Only the text after the " · " separator is kept, and a title without the separator is
        // stored whole.
        c.series?.let { prefs.setSeriesLast(it, c.key, c.title.substringAfter(" \u00b7 ")) }
    }
}

/** Saves the current item and switches to queue entry [i] if it exists and differs. */
fun playIndex(index: MutableState<Int>, c: Playable, p: EmbeddedMediaPlayer, prefs: Prefs, i: Int) {
    // With a queue of size 3, an i of 3 or -1 is ignored, and so is the current index, so no save
    // happens either.
    if (i in 0 until Repo.queue.size && i != getIndex(index)) {
        // Saving must come before the index changes, while c and p still describe the outgoing
        // item.
        saveProgress(c, p, prefs)
        setIndex(index, i)
        // The shared Repo.queueIndex is set alongside the screen state so both point at the same
        // entry.
        Repo.queueIndex = i
    }
}

private fun getTick(tick: MutableState<Int>): Int = tick.value

private fun setTick(tick: MutableState<Int>, value: Int) {
    tick.value = value
}

/** Parça panelinin bir satırı: okunur ad ve altında parça numarası; seçili olan vurgulanır. */
@Composable
private fun TrackRow(label: String, sub: String, selected: Boolean, onPick: () -> Unit) {
    Glass(Modifier.fillMaxWidth(), selected = selected, radius = 10, onClick = onPick) {
        Column(Modifier.padding(horizontal = 12.dp, vertical = 8.dp)) {
            Title(label, 15)
            Dim(sub, 12)
        }
    }
}

/**
 * VLC'nin verdiği parça adını okunur yapar. libvlc adları UTF-8 gönderir; JNA bunları sistem
 * kodlamasıyla okuyunca "TÃ¼rkÃ§e" gibi bozulur, o baytlar UTF-8 olarak yeniden çözülür. Boş ad
 * yerine [fallback] döner.
 */
fun decodeMediaText(s: String?, fallback: String): String {
    val t = s?.trim().orEmpty()
    if (t.isEmpty()) return fallback
    if (t.any { it.code > 0xFF }) return t
    val utf8 = Charsets.UTF_8.newDecoder()
    return runCatching { utf8.decode(ByteBuffer.wrap(t.toByteArray(Charsets.ISO_8859_1))).toString() }
        .getOrDefault(t)
}

/** Ses parçası seçimi: oynatıcıya uygular ve seçilen adı içerik anahtarıyla hatırlar. */
object VlcTracksEngine {
    fun applyAudio(p: EmbeddedMediaPlayer, id: String, track: Int, done: () -> Unit) {
        p.audio().setTrack(track)
        CrashLog.note("ses yolu: $id → $track")
        done()
    }

    /** PlayerScreen'in otomatik seçimi bu adı [Prefs.trackChoice]("a", id) ile geri okur. */
    fun persistAudio(id: String, name: String) = App.prefs.setTrackChoice("a", id, name)
}

/** Listeyi oynatıcı sırasına koyar ve [i]. öğeden oynatıcıyı açar; listede olmayan sıra oynatmaz. */
fun play(list: List<Playable>, i: Int) {
    if (i !in list.indices) return
    Repo.queue = list
    Repo.queueIndex = i
    App.go(Screen.Player)
}

/** Kanalları canlı yayın sırası olarak oynatır; oklar bu sırada kanal değiştirir. */
fun playChannels(list: List<Channel>, i: Int) =
    play(list.map { Playable(it.key, it.name, it.url, live = true) }, i)

/** Film ya da bölümün oynatılabilir hali. */
fun VodItem.playable() = Playable(key, name, url.orEmpty(), live = false)
