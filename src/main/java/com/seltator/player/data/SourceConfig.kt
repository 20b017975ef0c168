/*
 * Holds one source's settings and a pipe-joined signature of them.
 */
package com.seltator.player.data

data class SourceConfig(
    val type: SourceType,
    val server: String = "",
    val user: String = "",
    val pass: String = "",
    val m3uUrl: String = "",
    val epgUrl: String = "",
    val backups: List<String> = emptyList()
) {
    /**
     * Backups are left out, so changing them never alters the signature.
     */
    fun signature(): String =
        listOf(type.name, server, user, pass, m3uUrl, epgUrl).joinToString("|")
}
