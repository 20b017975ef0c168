/*
 * Checks the updater, the image disk cache and the crash logs through the desktop app's global
 * state. Update tests switch the update stub to a given build number and set it back to 1 in
 * finally, so later tests meet the same server state. The install path ends by exiting the JVM, so
 * it runs in a child process through UpdateChild. The parent then reads the child's exit code, the
 * downloaded installer and the mark file. Image tests serve files from the same update server, and
 * cache file names are the MD5 hex of the full URL.
 */
package com.seltator.desktop

import com.seltator.Stubs
import java.awt.image.BufferedImage
import java.io.ByteArrayOutputStream
import java.io.File
import java.nio.file.Files
import java.security.MessageDigest
import java.util.concurrent.TimeUnit
import javax.imageio.ImageIO
import kotlin.system.exitProcess
import kotlinx.coroutines.runBlocking
import org.junit.Test
import kotlin.test.*

/** Jobs 13 (update) and 14 (images, crash log). */
class UpdateAndFilesTest {
    @Test fun updateSaysUpToDateOrKeepsTheError() {  // job 13
        Stubs.update(1)
        // Taken before the check so updateCheckedAt can be shown to have been written by it.
        val before = System.currentTimeMillis()
        // The check finishes in the background, so its results are polled with waitFor on the
        // toast and prefs.
        HomeUpdateInstall()
        Stubs.waitFor(what = "up-to-date message") { App.toast == "Uygulama güncel (1.0.0-windows)" }
        assertTrue(App.prefs.updateCheckedAt >= before)
        try {
            // Build 2 is offered from an empty directory, so the installer download gets HTTP 404
            // and the message lands in updateError.
            Stubs.update(2, Files.createTempDirectory("no-installer").toFile())
            // Cleared first so the wait below cannot pass on an older error.
            App.prefs.updateError = null
            HomeUpdateInstall()
            Stubs.waitFor(what = "update error") { App.prefs.updateError != null }
            assertEquals("Güncelleme yapılamadı: Sunucu HTTP 404 döndürdü", App.prefs.updateError)
        } finally {
            Stubs.update(1)
        }
    }

    /** A newer build is downloaded, started, and the app exits: run in a child JVM (UpdateChild). */
    @Test fun installsANewerBuild() {  // job 13
        Stubs.update(2)
        val home = Files.createTempDirectory("update-child").toFile()
        val out = File(home, "out.txt")
        try {
            // The child uses the same java binary and test classpath (surefire's when set), runs
            // headless, and is pointed at the update and remote stubs through system properties.
            val pb = ProcessBuilder(File(System.getProperty("java.home"), "bin/java").path,
                "-cp", System.getProperty("surefire.test.class.path") ?: System.getProperty("java.class.path"),
                "-Djava.awt.headless=true", "-Dseltator.update=${Stubs.UPDATE}", "-Dseltator.remote=http://127.0.0.1:18092",
                UpdateChild::class.java.name).redirectErrorStream(true).redirectOutput(out)
            // APPDATA and TMPDIR point at the temp home, so the child's cache and the mark file
            // end up where the parent checks for them.
            pb.environment()["APPDATA"] = home.path
            pb.environment()["TMPDIR"] = home.path
            val p = pb.start()
            // A child still running after 60 s is killed, and its output is shown in the failure.
            if (!p.waitFor(60, TimeUnit.SECONDS)) { p.destroyForcibly(); fail("child did not exit: ${out.readText()}") }
            // UpdateChild exits 2 on an update error and 3 on its own timeout, so 0 can only come
            // from the updater.
            assertEquals(0, p.exitValue(), out.readText())
            assertTrue(File(home, "SeltatorPlayer/cache/seltator-setup.sh").canExecute())
            val mark = File(home, "seltator-update-installed.txt")
            // The mark is written by the started installer, which may finish after the child has
            // exited, so it is polled for up to 10 s.
            Stubs.waitFor(10_000, "installer mark") { mark.exists() && "stand-in installer ran" in mark.readText() }
        } finally {
            Stubs.update(1)
        }
    }

    // Lowercase hex MD5 of the URL's bytes, the name under which the cache files are checked
    // below.
    private fun md5(s: String) = MessageDigest.getInstance("MD5").digest(s.toByteArray()).joinToString("") { "%02x".format(it) }

    @Test fun imagesLoadThroughTheDiskCache() {  // job 14
        val dir = Files.createTempDirectory("images").toFile()
        // A 3x2 PNG encoded in memory; its exact bytes are compared with the cached copy.
        val png = ByteArrayOutputStream().also { ImageIO.write(BufferedImage(3, 2, BufferedImage.TYPE_INT_RGB), "png", it) }.toByteArray()
        File(dir, "pic.png").writeBytes(png)
        try {
            Stubs.update(1, dir)
            val n = System.nanoTime()
            // The nanoTime query makes the URL new on each run, so no earlier cache entry can
            // answer it.
            val url = "${Stubs.UPDATE}/files/pic.png?n=$n"
            val img = assertNotNull(runBlocking { Images.load(url) })
            assertEquals(3 to 2, img.width to img.height)
            val cache = File(App.ctx.cacheDir, "img")
            assertContentEquals(png, File(cache, md5(url)).readBytes())
            // a picture already on disk is not fetched again (this one is not on the server)
            val gone = "${Stubs.UPDATE}/files/gone.png?n=$n"
            // The cache is pre-seeded under gone's hash; load still succeeds although the server
            // lacks the file, which shows the disk is read first.
            File(cache, md5(gone)).writeBytes(png)
            assertNotNull(runBlocking { Images.load(gone) })
            // A missing file yields null and leaves no cache entry behind.
            assertNull(runBlocking { Images.load("${Stubs.UPDATE}/files/missing.png?n=$n") })
            assertFalse(File(cache, md5("${Stubs.UPDATE}/files/missing.png?n=$n")).exists())
        } finally {
            Stubs.update(1)
        }
    }

    @Test fun crashLogFilesStayUnderTheirCap() {  // job 14
        val log = File(App.ctx.dataDir, "hata.log")
        // A 600,000-character log is over the cap, so the next write restarts the file with a
        // '---- ' header carrying the version.
        log.writeText("x".repeat(600_000))
        CrashLog.write(IllegalStateException("boom"))
        val text = log.readText()
        assertTrue(text.startsWith("---- ") && "1.0.0-windows" in text, "the full log was not started over")
        assertTrue("IllegalStateException: boom" in text)
        val n = System.nanoTime()
        // note appends to a separate file, ending with the message and a newline.
        CrashLog.note("note $n")
        assertTrue(File(App.ctx.dataDir, "oynatici.log").readText().endsWith(" note $n\n"))
    }
}

/** Child JVM for [UpdateAndFilesTest.installsANewerBuild]: exits 0 only through the updater's own exit. */
object UpdateChild {
    /**
     * Starts the update and waits up to 45 s: an update error is printed and exits 2, and a
     * timeout exits 3, so exit 0 can only come from the updater itself.
     */
    @JvmStatic fun main(args: Array<String>) {
        HomeUpdateInstall()
        val until = System.currentTimeMillis() + 45_000
        while (System.currentTimeMillis() < until) {
            App.prefs.updateError?.let { println(it); exitProcess(2) }
            Thread.sleep(50)
        }
        exitProcess(3)
    }
}
