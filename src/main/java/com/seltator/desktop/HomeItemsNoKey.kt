/*
 * Key selector that ignores its argument and always returns null.
 */
package com.seltator.desktop

object HomeItemsNoKey : (Any?) -> Void? {
    override fun invoke(item: Any?) = null
}
