/*
 * Wraps the player screen's Compose MutableState holders in get and set functions, so every read
 * and write goes through one place and observed changes trigger recomposition. save reads the time
 * and length from the vlcj player's status and writes either a watched mark or a resume position
 * to Prefs. It then refreshes the continue-watching and series-last entries. go calls save for the
 * outgoing item before moving the index, keeping the screen state and Repo.queueIndex in step.
 */
package com.seltator.desktop

import androidx.compose.runtime.MutableState
import com.seltator.player.data.Playable
import com.seltator.player.data.Prefs
import com.seltator.player.data.Repo
import uk.co.caprica.vlcj.player.embedded.EmbeddedMediaPlayer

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
private fun poke(controls: MutableState<Boolean>, lastMove: MutableState<Long>) {
    setControls(controls, true)
    setLastMove(lastMove, System.currentTimeMillis())
}

/** Stores the playback progress of a non-live item. */
private fun save(c: Playable, p: EmbeddedMediaPlayer, prefs: Prefs) {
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
private fun go(index: MutableState<Int>, c: Playable, p: EmbeddedMediaPlayer, prefs: Prefs, i: Int) {
    // With a queue of size 3, an i of 3 or -1 is ignored, and so is the current index, so no save
    // happens either.
    if (i in 0 until Repo.queue.size && i != getIndex(index)) {
        // Saving must come before the index changes, while c and p still describe the outgoing
        // item.
        save(c, p, prefs)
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
