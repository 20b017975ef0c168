/*
 * Routes Android Base64 calls to java.util.Base64, ignoring the flags.
 */
package android.util

object Base64 {
    const val DEFAULT = 0
    const val NO_WRAP = 2

    /**
     * The output never has line breaks, whatever flags says.
     */
    @Suppress("UNUSED_PARAMETER")
    fun encodeToString(b: ByteArray, flags: Int): String =
        java.util.Base64.getEncoder().encodeToString(b)

    /**
     * The MIME decoder skips line breaks, so wrapped input also decodes.
     */
    @Suppress("UNUSED_PARAMETER")
    fun decode(s: String, flags: Int): ByteArray =
        java.util.Base64.getMimeDecoder().decode(s)
}
