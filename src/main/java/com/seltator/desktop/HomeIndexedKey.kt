/*
 * Turns an index into a key computed from both the index and its item.
 */
package com.seltator.desktop

class HomeIndexedKey(
    private val key: (Int, Any) -> Any,
    private val items: List<Any>
) : (Int) -> Any {
    override fun invoke(it: Int) = key(it, items[it])
}
