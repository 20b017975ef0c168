/*
 * Reads the item at the index but always returns null as the content type.
 */
package com.seltator.desktop

class HomeIndexedContentType(
    private val items: List<Any>
) : (Int) -> Void? {
    override fun invoke(it: Int) = items[it]?.let { null }
}
