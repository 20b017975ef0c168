/*
 * Shared Compose building blocks. Glass is a rounded, clipped box whose fill and border follow its
 * selected and hover state, and Pill is a clickable text label built on it. Title and Dim draw
 * single-line text that is cut off with an ellipsis. NetImage fetches a picture for a URL off the
 * composition and shows initials until one arrives. RowCard is the wide card of the Home rows, and
 * fmtTime writes a playback time for it and for the player.
 */
package com.seltator.desktop

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.hoverable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsHoveredAsState
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.LinearProgressIndicator
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * When both are true, selected wins over hovered for the fill and the border. Clipping comes
 * first, so the fill stays inside the rounded corners.
 */
@Composable
internal fun Glass(modifier: Modifier = Modifier, selected: Boolean = false, radius: Int = 14, onClick: (() -> Unit)? = null, content: @Composable BoxScope.() -> Unit) {
    // Remembered so that hoverable and clickable share one source across recompositions, which
    // keeps the hover state read here in step.
    val src = remember { MutableInteractionSource() }
    val hovered by src.collectIsHoveredAsState()
    val shape = RoundedCornerShape(radius.dp)
    var m = modifier
        .clip(shape)
        .background(when { selected -> C.accent.copy(alpha = 0.22f); hovered -> C.cardHi; else -> C.card })
        .border(1.dp, when { selected -> C.accent; hovered -> Color(0x66FFFFFF); else -> C.line }, shape)
        .hoverable(src)
    // Clicks are handled only when onClick is given. With indication set to null there is no press
    // effect, so the hover colour is the only feedback.
    if (onClick != null) m = m.clickable(interactionSource = src, indication = null, onClick = onClick)
    Box(m, contentAlignment = Alignment.TopStart) { content() }
}

@Composable
internal fun Pill(text: String, selected: Boolean = false, onClick: () -> Unit) {
    Glass(selected = selected, radius = 22, onClick = onClick) {
        Text(text, color = C.text, fontSize = 15.sp, fontWeight = FontWeight.Medium, modifier = Modifier.padding(horizontal = 18.dp, vertical = 9.dp))
    }
}

@Composable
internal fun Title(text: String, size: Int = 22) =
    Text(text, color = C.text, fontSize = size.sp, fontWeight = FontWeight.Bold, maxLines = 1, overflow = TextOverflow.Ellipsis)

/**
 * Dim uses the same single-line ellipsis rule as Title.
 */
@Composable
internal fun Dim(text: String, size: Int = 13, modifier: Modifier = Modifier) =
    Text(text, color = C.dim, fontSize = size.sp, maxLines = 1, overflow = TextOverflow.Ellipsis, modifier = modifier)

// Loads an http(s) image; until then (or without one) shows the first two letters of the fallback.
@Composable
internal fun NetImage(url: String?, modifier: Modifier, fallback: String = "") {
    // Keyed on url, so a new URL resets the image to null and the old picture is not shown while
    // the new one loads.
    val img = remember(url) { mutableStateOf<ImageBitmap?>(null) }
    // The effect restarts when url changes. Null, blank and non-"http" strings never load, and
    // "http" also matches https.
    LaunchedEffect(url) { if (!url.isNullOrBlank() && url.startsWith("http")) img.value = Images.load(url) }
    Box(modifier.background(C.bg2), contentAlignment = Alignment.Center) {
        val b = img.value
        // Until an image is set, the fallback "alice" would show "AL". An empty fallback leaves
        // only the background box.
        if (b != null) Image(b, null, Modifier.fillMaxSize(), contentScale = ContentScale.Crop)
        else if (fallback.isNotEmpty()) Text(fallback.take(2).uppercase(), color = C.dim, fontSize = 16.sp, fontWeight = FontWeight.Bold)
    }
}

/** Süreyi 1:02:03 ya da 4:05 biçiminde yazar; eksi süre 0:00 olur. */
fun fmtTime(ms: Long): String {
    val s = ms.coerceAtLeast(0) / 1000
    return if (s >= 3600) "%d:%02d:%02d".format(s / 3600, s / 60 % 60, s % 60) else "%d:%02d".format(s / 60, s % 60)
}

/** Ana sayfa satırlarının kartı: afiş, başlık, alt yazı ve varsa izleme ilerlemesi. */
@Composable
internal fun RowCard(title: String, sub: String, image: String?, progress: Float?, onClick: () -> Unit) {
    Glass(Modifier.width(320.dp).height(96.dp), onClick = onClick) {
        Row(Modifier.fillMaxSize()) {
            NetImage(image, Modifier.width(72.dp).fillMaxHeight(), title)
            Column(Modifier.padding(12.dp)) {
                Title(title, 16)
                Dim(sub, 13)
                if (progress != null) LinearProgressIndicator(progress.coerceIn(0f, 1f),
                    Modifier.padding(top = 10.dp).fillMaxWidth().height(4.dp), color = C.accent, backgroundColor = C.line)
            }
        }
    }
}
