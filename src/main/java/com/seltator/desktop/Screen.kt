/*
 * Navigation destinations. Browse and Series are data classes carrying their category or item, so
 * two Browse screens with the same kind compare equal.
 */
package com.seltator.desktop

import com.seltator.player.data.VodItem

/** Uygulama ekranları. */
sealed class Screen {
    object Start : Screen()
    object Setup : Screen()
    object Locked : Screen()
    object Home : Screen()
    data class Browse(val kind: Kind) : Screen()
    data class Series(val item: VodItem) : Screen()
    object Search : Screen()
    object Player : Screen()
}
