/*
 * Turns a list index into a content type by applying contentType to that item.
 */
package com.seltator.desktop

class HomeItemContentType(
    private val contentType: (Any) -> Any?,
    private val items: List<Any>
) : (Int) -> Any? {
    override fun invoke(it: Int) = contentType(items[it])
}
