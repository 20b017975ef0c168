/*
 * Holds the codec setting value that means automatic selection.
 */
package com.seltator.player.data

object Codecs {
    const val AUTO = "auto"
}
