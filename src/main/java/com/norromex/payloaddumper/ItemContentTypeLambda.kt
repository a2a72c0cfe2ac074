/*
 * Maps a list index to the content type that its item yields.
 */
package com.norromex.payloaddumper

class ItemContentTypeLambda(private val contentType: (Any) -> Any?, private val items: List<Any>) :
    (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
