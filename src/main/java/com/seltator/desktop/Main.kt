/*
 * Starts the desktop app by installing a crash handler, choosing the rendering backend, and
 * initialising Vlc and Adult. It then opens one centred 1360×820 window whose key events pass
 * through Keys.handle before focused components see them. The window's placement follows App
 * state.
 */
package com.seltator.desktop

import androidx.compose.runtime.LaunchedEffect
import androidx.compose.ui.Alignment
import androidx.compose.ui.unit.DpSize
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Window
import androidx.compose.ui.window.WindowPlacement
import androidx.compose.ui.window.WindowPosition
import androidx.compose.ui.window.application
import androidx.compose.ui.window.rememberWindowState
import com.seltator.player.data.Adult

fun main() {
    // Çökmeyi sessiz bırakma — sebep CrashLog'a yazılır
    Thread.setDefaultUncaughtExceptionHandler { _, e -> CrashLog.write(e) }
    // Varsayılan çizim yolu DIRECT3D
    System.setProperty("skiko.renderApi", System.getProperty("skiko.renderApi") ?: "DIRECT3D")

    // Both calls run before application starts, so they finish before any window or composition
    // exists.
    Vlc.init()
    Adult.screenStarted()

    application {
        val win = rememberWindowState(size = DpSize(1360.dp, 820.dp), position = WindowPosition(Alignment.Center))
        Window(
            onCloseRequest = ::exitApplication,
            state = win,
            title = "Seltator",
            onPreviewKeyEvent = { Keys.handle(it) },
            focusable = true,
        ) {
            // Keyed on both values, the effect reruns whenever either one changes.
            LaunchedEffect(App.fullscreen, App.screen) {
                // The player screen is always fullscreen, whatever the fullscreen flag says.
                win.placement = if (App.fullscreen || App.screen == Screen.Player)
                    WindowPlacement.Fullscreen else WindowPlacement.Floating
            }
            Seltator(win)
        }
    }
}
