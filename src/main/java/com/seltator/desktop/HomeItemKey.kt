/*
 * Turns a list index into a key by applying key to that item.
 */
package com.seltator.desktop

class HomeItemKey(
    private val key: (Any) -> Any,
    private val items: List<Any>
) : (Int) -> Any {
    override fun invoke(it: Int) = key(items[it])
}
