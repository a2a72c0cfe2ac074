/*
 * Turns an item-to-content-type function into an index-based one by looking up items[index].
 */
package com.norromex.payloaddumper.ui.screens

class ItemContentTypeLambda(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any?>
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
