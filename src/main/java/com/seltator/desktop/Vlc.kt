/*
 * Finds the native libvlc, builds a player factory and an embedded player, and sends decoded video
 * to callbacks instead of a window, publishing each frame as a Skia Image in Compose state. Call
 * init before using player. If init fails, problem holds a user-facing message and player stays
 * null. When VLC knows the video size, formatCb allocates two byte arrays and two bitmaps.
 * renderCb then copies each frame into the slot not currently shown and hands the new Image to the
 * Swing thread, which swaps it into frame and closes the previous image. release stops the player,
 * then frees the player and the factory.
 */
package com.seltator.desktop

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import com.sun.jna.NativeLibrary
import java.io.File
import java.nio.ByteBuffer
import javax.swing.SwingUtilities
import org.jetbrains.skia.Bitmap
import org.jetbrains.skia.ColorAlphaType
import org.jetbrains.skia.ColorType
import org.jetbrains.skia.Image
import org.jetbrains.skia.ImageInfo
import uk.co.caprica.vlcj.factory.MediaPlayerFactory
import uk.co.caprica.vlcj.factory.discovery.NativeDiscovery
import uk.co.caprica.vlcj.player.base.MediaPlayer
import uk.co.caprica.vlcj.player.embedded.EmbeddedMediaPlayer
import uk.co.caprica.vlcj.player.embedded.videosurface.callback.BufferFormat
import uk.co.caprica.vlcj.player.embedded.videosurface.callback.BufferFormatCallback
import uk.co.caprica.vlcj.player.embedded.videosurface.callback.RenderCallback
import uk.co.caprica.vlcj.player.embedded.videosurface.callback.format.RV32BufferFormat

object Vlc {

    var factory: MediaPlayerFactory? = null
        private set

    var player: EmbeddedMediaPlayer? = null
        private set

    var problem: String? = null
        private set

    /**
     * Compose state, so the UI recomposes when a new image is assigned; it is only written on the
     * Swing event thread or through clearFrame.
     */
    var frame: Image? by mutableStateOf(null)
        private set

    private var frameWidth = 0
    private var frameHeight = 0

    // Double buffering: rendering fills the slot that is not currently shown.
    private val bitmaps = arrayOfNulls<Bitmap>(2)
    private val arrays = arrayOfNulls<ByteArray>(2)
    /**
     * Index of the slot whose image is in frame; renderCb writes into turn xor 1, so with turn 0
     * it fills slot 1.
     */
    private var turn = 0

    private var frameCount = 0

    private val formatCb = object : BufferFormatCallback {
        // VLC calls this with the source size; both slots are sized width*height*4 bytes for
        // four-byte pixels, e.g. 1280x720 gives 3,686,400 bytes, and frameCount is reset so the
        // first-frame note is logged again.
        override fun getBufferFormat(sw: Int, sh: Int): BufferFormat {
            if (sw != frameWidth || sh != frameHeight) {
                CrashLog.note("görüntü boyutu: ${sw}x$sh")
            }
            frameCount = 0
            frameWidth = sw
            frameHeight = sh
            for (i in 0 until 2) {
                arrays[i] = ByteArray(sw * sh * 4)
                bitmaps[i] = Bitmap().apply {
                    allocPixels(ImageInfo(sw, sh, ColorType.BGRA_8888, ColorAlphaType.OPAQUE))
                }
            }
            return RV32BufferFormat(sw, sh)
        }

        override fun allocatedBuffers(buffers: Array<ByteBuffer>) {}
    }

    private val renderCb = object : RenderCallback {
        // Runs on a VLC thread; a frame is skipped if a slot is not yet allocated or the native
        // buffer holds fewer bytes than the slot.
        override fun display(mp: MediaPlayer, buffers: Array<ByteBuffer>, format: BufferFormat) {
            val i = turn xor 1
            val arr = arrays[i] ?: return
            val bmp = bitmaps[i] ?: return
            // The duplicate has its own position, so rewinding and reading here leave the native
            // buffer's position untouched.
            val b = buffers[0].duplicate()
            b.rewind()
            if (frameCount++ == 0) CrashLog.note("ilk kare geldi")
            if (b.remaining() < arr.size) return
            b.get(arr, 0, arr.size)
            bmp.installPixels(arr)
            val img = Image.makeFromBitmap(bmp)
            // turn changes only here, after frame points at the new image, so the next render
            // targets the other slot; the old image is closed once nothing refers to it.
            SwingUtilities.invokeLater {
                val old = frame
                frame = img
                turn = i
                old?.close()
            }
        }
    }

    fun init() {
        try {
            val res = System.getProperty("compose.application.resources.dir")
            // Picks the first directory containing libvlc.dll: the packaged resources folder, then
            // resources/windows/vlc, then vlc under the working directory.
            val dir = listOf(
                res?.let { File(it, "vlc") },
                File(System.getProperty("user.dir"), "resources/windows/vlc"),
                File(System.getProperty("user.dir"), "vlc")
            ).filterNotNull().firstOrNull { File(it, "libvlc.dll").exists() }
            CrashLog.note("vlc klasörü: ${dir?.absolutePath ?: "yok, sistemde aranıyor"}")
            if (dir != null) {
                NativeLibrary.addSearchPath("libvlc", dir.absolutePath)
                NativeLibrary.addSearchPath("libvlccore", dir.absolutePath)
            } else if (!NativeDiscovery().discover()) {
                problem = "Oynatıcı motoru (VLC) bulunamadı."
                return
            }

            // Caching is 2000 ms for network and live sources; title and on-screen overlays are
            // suppressed because the app draws the video itself.
            val args = arrayOf(
                "--no-video-title-show",
                "--network-caching=2000",
                "--live-caching=2000",
                "--quiet",
                "--no-osd"
            )
            val f = MediaPlayerFactory(*args)

            factory = f
            val p = f.mediaPlayers().newEmbeddedMediaPlayer()
            p.videoSurface().set(f.videoSurfaces().newVideoSurface(formatCb, renderCb, true))
            player = p
            // Reading the version is wrapped so that a failure there still leaves init successful.
            CrashLog.note("vlc hazır: ${runCatching { f.application().version() }.getOrDefault("?")}")
        } catch (t: Throwable) {
            CrashLog.note("vlc başlatılamadı: $t")
            problem = "Oynatıcı başlatılamadı: ${t.message}"
        }
    }

    fun release() {
        // All three steps share one runCatching, so if an earlier step throws, the later ones do
        // not run.
        runCatching {
            player?.controls()?.stop()
            player?.release()
            factory?.release()
        }
    }

    fun clearFrame() {
        val old = frame
        // frame is cleared before the close, so the UI never reads a closed image.
        frame = null
        old?.close()
    }
}
