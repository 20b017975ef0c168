/*
 * Paints the latest Vlc.frame letterboxed into the draw scope and skips drawing entirely while no
 * frame exists.
 */
package com.seltator.desktop

import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.drawIntoCanvas
import androidx.compose.ui.graphics.nativeCanvas

import kotlin.math.min

import org.jetbrains.skia.Rect

object PlayerDrawFrame : (DrawScope) -> Unit {
    override fun invoke(scope: DrawScope) {
        val frame = Vlc.frame ?: return
        val sw = frame.width.toFloat()
        val sh = frame.height.toFloat()
        // Fit the frame inside the canvas, keeping its aspect ratio, and center it
        val s = min(scope.size.width / sw, scope.size.height / sh)
        // For example, a 1920x1080 frame on an 800x600 canvas gives s ≈ 0.4167, so it is drawn at
        // 800x450 with x = 0 and y = 75.
        val dw = sw * s
        val dh = sh * s
        val x = (scope.size.width - dw) / 2f
        val y = (scope.size.height - dh) / 2f
        scope.drawIntoCanvas {
            it.nativeCanvas.drawImageRect(frame, Rect.makeXYWH(x, y, dw, dh))
        }
    }
}
